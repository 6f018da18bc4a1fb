/*
 * Exception built on BaseGitException from a format message and arguments; wrap keeps the cause
 * and reuses its message, while wrapWithMessage keeps the cause with a new message.
 */
package org.tmatesoft.translator.repository;

public class TranslatorException extends BaseGitException {
  protected TranslatorException(Throwable ex,String msg,Object...args){
    super(ex,msg,args);
  }
  
  public static TranslatorException wrap(Throwable ex){
    return new TranslatorException(ex, ex.getMessage());
  }
  
  public static TranslatorException wrapWithMessage(Throwable ex,String msg,Object...args){
    return new TranslatorException(ex, msg, args);
  }
  
  public TranslatorException(String msg,Object...args){
    super(msg,args);
  }
}
