/*
 * Forwards each written byte to the wrapped stream and counts it. Only write(int) is overridden,
 * so the inherited array writes go through it byte by byte and are counted too.
 */
package com.elsadex.ap.localize;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCountOupStream extends OutputStream {
    private final OutputStream out;
    private int byteCountOut;
    public ByteCountOupStream(OutputStream out) {this.out = out;}
    public void write(int b) throws IOException {byteCountOut++;out.write(b);}
	public int getByteCountOut() {
		return byteCountOut;
	}
}
