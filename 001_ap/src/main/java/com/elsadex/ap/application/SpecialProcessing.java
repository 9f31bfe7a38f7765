package com.elsadex.ap.application;

import org.jdom.Element;

public class SpecialProcessing
{
    public static final String PRE_INSTALL = "PRE_INSTALL";
    public static final String POST_INSTALL = "POST_INSTALL";
    private static final String STATEMENT_TYPE = "STATEMENT_TYPE";
    private static final String STATEMENT = "STATEMENT";
    private String statementType;
    private String statement;
    private String operationType;
    
    /**
     * Creates an empty SpecialProcessing for the given operation type
     **/ 
    public SpecialProcessing(String operationType)
    {
        this.operationType = operationType;
    }
    public SpecialProcessing(Element element)
    {
        operationType = element.getName();
        statement =  element.getChildText(STATEMENT);
        statementType =  element.getChildText(STATEMENT_TYPE);
    }
    
    /**
     * Returns an Element representing this SpecialProcessing
     */
    public Element toElement()
    {
        Element element = new Element(operationType);
        
        if ((statement != null) && (statementType != null) &&
            (statement.length() > 0) && (statementType.length() > 0)) {
            PackParameters.addElement(element, STATEMENT_TYPE, statementType);
            PackParameters.addElement(element, STATEMENT, statement);
            }

        return element;
    }
    /**
     * Returns the statement.
     * @return String
     */
    public String getStatement() {
        return statement;
    }

    /**
     * Sets the statement.
     * @param statement The statement to set
     */
    public void setStatement(String statement) {
        this.statement = statement;
    }
    /**
     * Returns the statementType.
     * @return String
     */
    public String getStatementType() {
        return statementType;
    }
    /**
     * Sets the statementType.
     * @param statementType The statementType to set
     */
    public void setStatementType(String statementType) {
        this.statementType = statementType;
    }

    public boolean isValid()
    {
    	return ((statement != null) && (statementType != null));
    }
    }
