/*
 * Unchecked exception that asks the process to end. Main's default uncaught-exception handler logs
 * its code and reason, writes a start error file when the code is not -1, and exits.
 */
package com.huawei.solar.exception;

public class ProcessExitException extends RuntimeException
{
    private static final long serialVersionUID = 565687332019536901L;

    private String exitReason = "";

    /**
     * -1 is the sentinel for no code; the String-only constructor keeps it, so no error file is
     * written.
     */
    private int errorCode = -1;
    
    public ProcessExitException(String exitReason)
    {
        this.exitReason = exitReason;
    }

    public ProcessExitException(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public ProcessExitException(int errorCode,String exitReason)
    {
        this.exitReason = exitReason;
        this.errorCode = errorCode;
    }

    public String getExitReason()
    {
        return exitReason;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setExitReason(String exitReason)
    {
        this.exitReason = exitReason;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
}
