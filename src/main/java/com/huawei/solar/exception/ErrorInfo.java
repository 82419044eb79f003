package com.huawei.solar.exception;

/**
 * Mutable bean describing one business error: a numeric code, the name of the object the operation
 * acted on, a body string and an explanation. BussinessException collects these, and responses
 * with status 590 carry them as a JSON list.
 */
public class ErrorInfo
{
    /**
     * 数字编码
     */
    private int errorCode;
    
    /**
     * 出错对象名
     */
    private String operateObject;
    
    /**
     * The shown code gives this field no meaning; it is only set, read and printed by toString.
     */
    private String body;
    
    /**
     * 具体的解释
     */
    private String message;
    
    @Override
    public String toString()
    {
        return "[errorCode=" + errorCode + ", operateObject=" + operateObject + ", body=" + body + ", message="
            + message + "]";
    }
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    public String getOperateObject()
    {
        return operateObject;
    }
    
    public String getBody()
    {
        return body;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
    
    public void setOperateObject(String operateObject)
    {
        this.operateObject = operateObject;
    }
    
    public void setBody(String body)
    {
        this.body = body;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
}
