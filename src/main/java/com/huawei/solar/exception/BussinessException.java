/*
 * Checked exception that carries a list of ErrorInfo entries alongside the usual message and
 * cause. BussinessExceptionMapper turns that list into a JSON response with status 590, and
 * ServiceException can wrap it the same way. Every constructor and setErrorInfos leave the list
 * non-null, so getErrorInfos can be iterated without a null check.
 */
package com.huawei.solar.exception;

import java.util.ArrayList;
import java.util.List;

public class BussinessException
    extends Exception
{
    /**
     * Never null after construction; it may be the caller's own list, since the List constructor
     * and setErrorInfos store the reference they are given.
     */
    private List<ErrorInfo> errorInfos;
    
    public BussinessException()
    {
        super();
        this.errorInfos = new ArrayList<>();
    }
    
    /**
     * Example: new BussinessException(1001) holds one ErrorInfo with errorCode 1001 and null
     * operateObject, body and message.
     */
    public BussinessException(int exceptionCode)
    {
        this();
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setErrorCode(exceptionCode);
        errorInfos.add(errorInfo);
    }
    
    public BussinessException(int exceptionCode, String operateObject)
    {
        this();
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setErrorCode(exceptionCode);
        errorInfo.setOperateObject(operateObject);
        errorInfos.add(errorInfo);
    }
    
    public BussinessException(ErrorInfo errorInfo)
    {
        this();
        errorInfos.add(errorInfo);
    }
    
    public BussinessException(List<ErrorInfo> errorInfos)
    {
        super();
        if (errorInfos == null)
        {
            this.errorInfos = new ArrayList<>();
        }
        else
        {
            this.errorInfos = errorInfos;
        }
    }
    
    public BussinessException(String message, Throwable cause)
    {
        super(message, cause);
        this.errorInfos = new ArrayList<>();
    }
    
    public BussinessException(String message)
    {
        super(message);
        this.errorInfos = new ArrayList<>();
    }
    
    public BussinessException(Throwable cause)
    {
        super(cause);
        this.errorInfos = new ArrayList<>();
    }
    
    public void addErrorInfo(ErrorInfo errorInfo)
    {
        this.errorInfos.add(errorInfo);
    }
    
    public void setErrorInfos(List<ErrorInfo> errorInfos)
    {
        if (errorInfos == null)
        {
            this.errorInfos = new ArrayList<>();
        }
        else
        {
            this.errorInfos = errorInfos;
        }
    }
    
    public List<ErrorInfo> getErrorInfos()
    {
        return errorInfos;
    }
    
}
