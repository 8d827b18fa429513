package com.fenlavan.system;

/*
 *  Exception class for the error conditions the coprocessor reports
 */
public class CoprocessorException extends Exception 
{
    /*
     *   Members
     */
    private short reason;
    
    /*
     *   Constructors
     */
    public CoprocessorException( short rs ) 
    {
        reason = rs;
    }   
    
    public short getReason()
    {
        return reason;
    }
}
