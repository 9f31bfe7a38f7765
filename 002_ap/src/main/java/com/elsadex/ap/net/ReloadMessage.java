/*
 * Named reload message types sent to collectors. The four shared constants cover formulas, MIBs,
 * requests and resources, and toString returns the text given to the constructor.
 */
package com.elsadex.ap.net;

public class ReloadMessage {

    public static final ReloadMessage PVMMIBS      =new ReloadMessage("PVMMibs");
    public static final ReloadMessage PVMFormulas  =new ReloadMessage("PVMFormulas");
    public static final ReloadMessage PVMResources =new ReloadMessage("PVMResources");
    public static final ReloadMessage PVMRequests  =new ReloadMessage("PVMRequests");

    private final String message;

    public ReloadMessage(String message)
    {
        this.message=message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
