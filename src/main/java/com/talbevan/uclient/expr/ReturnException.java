/*
 * Carries a return statement's value up to FunctionDef.invoke, which catches it.
 */
package com.talbevan.uclient.expr;

public class ReturnException extends RuntimeException {
   public Object returnValue;
}
