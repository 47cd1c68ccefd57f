/*
 * Defines a checked exception that keeps an underlying Throwable in its own cause field, apart
 * from Throwable's built-in cause slot, and exposes it through getCause, getNestedException and
 * initCause. getMessage joins this exception's text with the nested one's. The printStackTrace
 * overloads print this trace, then a "Caused by:" line and the nested trace. Both walks go through
 * getNestedException(Throwable), which yields this instance's cause whenever the argument is an
 * ApplicationException and null otherwise, so each walk reaches at most one nested level.
 */
package com.lanrolin.ccatsida.common.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/** 
 * <p>@title: 
 * 基础领域层包-应用程序详细定义</p>
 * <p>Description:
 * 提供基本的异常处理，并加入了对原始异常的封装，以使应用程序异常对于运用程序开发者来说是透明的　</p>
 */
public class ApplicationException extends Exception {
	/**
	 * 引起应用程序特定异常的最初原因。
   	 */
	protected Throwable cause;
	/**
	 *得到最初引起特定应用程序异常的原因。
	 */
	public Throwable getNestedException() {
		return cause;
	}       
	/**
	 *若指定的异常是 ApplicationException，返回本异常的原因，否则返回 null。
	 * @param  e 待检查的异常
	 */
	public Throwable  getNestedException(Throwable e) {
		// The result is this instance's cause, not the argument's, so passing another
		// ApplicationException still returns this one's field.
		if (e instanceof ApplicationException) {
			return cause;
		}
		return null;
	}
	/** 
	* 构造器。
	*/
    public ApplicationException() {
        super("运用程序发生错误.");
    }
	/**
     * 使用一个指定的异常消息构造一个异常。
     * @param message	the 异常消息
     */
    public ApplicationException(String message) {
        super(message);
    }
    /**
     * 使用一个已经存在的异常构造一个异常。
     * @param nestedException 一个已经存在的异常
     */
    public ApplicationException(Throwable nestedException) {
		// super() leaves the detail message null, so getMessage returns only the nested
		// exception's message.
		super();
        this.cause = nestedException;
    }       
	/**
     * 使用一个指定的异常消息和一个已经存在的异常构造一个异常。
     * @param message	异常消息
	 * @param nestedException 一个 Throwable 实例去表示应用程序异常原始的根源。
     */
    public ApplicationException(String message,Throwable nestedException) {
        super(message);
        this.cause = nestedException;
    }
	/**
	  * 初始化根源。
	  * @param cause Exception暂时初始化
	  */
	@Override
	public Throwable initCause( Throwable cause ){
		// Unlike Throwable.initCause, this may be called repeatedly; each call replaces the field
		// and returns the given cause rather than this exception.
		this.cause=cause;
		return cause;
	}
	/**
     * 得到应用程序及其异常级联的所有 异常消息。
     * 很有必要，因为一些异常的消息的返回可能为NULL
     * @return 应用程序异常级联的异常消息。
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
		Throwable throwable = this;
		Throwable nested;
		// Example: message "save failed" with a nested SQLException saying "timeout" gives "save
		// failed: timeout"; a nested message of null leaves the text unchanged.
		while ( (nested = getNestedException(throwable)) != null) {
			throwable = nested;
			String nestedMessage = nested.getMessage();
			if ( nestedMessage != null ) {
				if ( message != null ) {
					message = message + ": " + nestedMessage;
				} else {
					message = nestedMessage;
				}
			}
		    // A nested ApplicationException ends the walk here; any other type ends it on the next
		    // check, which yields null for a non-ApplicationException argument.
		    if (nested instanceof ApplicationException) {
				break;
			}
		}
        return message;
    }
	
    /**
     * 为主要的和次要的异常在System.err上打印堆栈执迹。　
	 * 子异常的堆栈执迹打印仅在应用程序异常没有被打印到System.err的时候打印
     * @see #getNestedException
     * @see #getNestedException(Throwable)
     */
    @Override
    public void printStackTrace() {
        super.printStackTrace();
		Throwable throwable = this;
		Throwable throwable1;
		// Same one-level walk as getMessage: the first pass prints the cause, then the loop stops.
		while ( (throwable1 = getNestedException(throwable)) != null ) {
			if ( throwable1 != null ) {
			    System.err.print("Caused by: ");
        	    throwable1.printStackTrace();
				if (throwable1 instanceof ApplicationException) {
					break;
				}
				throwable = throwable1;
            }
		}
    }
    /**
     * 为主要的和次要的异常，在指定的流打印堆栈执迹　。
	 * 子异常的堆栈执迹打印仅在应用程序异常没有被打印的时候打印
     * @param ps	用来打印的流
     * @see #getNestedException
     * @see #getNestedException(Throwable)
     */
    @Override
    public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
		Throwable throwable = this;
		Throwable throwable1;
		while ((throwable1 = getNestedException(throwable)) != null) {
			if (throwable1 != null) {
			    ps.print("Caused by: ");
				throwable1.printStackTrace(ps);
				if (throwable1 instanceof ApplicationException) {
					break;
				}
			throwable = throwable1;
			}
		}
    }
    /**
     * 为主要的和次要的异常，在指定的写者打印堆栈执迹　。
     * 子异常的堆栈执迹打印仅在应用程序异常没有被打印的时候打印
     * @param pw	用来打印的写者
     * @see #getNestedException
     * @see #getNestedException(Throwable)
     */
    @Override
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
		Throwable throwable = this;
		Throwable throwable1 ;
		while ((throwable1 = getNestedException(throwable)) != null) {
			if (throwable1 != null) {
			    pw.print("Caused by: ");
				throwable1.printStackTrace(pw);
				if (throwable1 instanceof ApplicationException) {
					break;
				}
			throwable = throwable1;
			}
		}
    }
    /**
     * 返回引起该异常的原因。
     *@return Throwable 引起该异常的原因
     */
	@Override
	public Throwable getCause(){
		// Returns the field set by the constructors or initCause; null when neither supplied one.
		return cause;
	}
}
