/*
 * Holds two values of any types and an exception, which may be null. All three can be replaced
 * through the setters. Two instances are equal when all three parts are equal.
 */
package com.peldalia.weatherwise.structures;

public class ErrorWrapper<A, B> {
	private A first;
	private B second;
	private Exception error;
	
	public ErrorWrapper(A first, B second, Exception error){
		this.first = first;
		this.second = second;
		this.error = error;
	}
	
	public A getA(){
		return first;
	}
	
	public B getB(){
		return second;
	}
	
	public Exception getError(){
		return error;
	}
	
	public void setA(A first){
		this.first = first;
	}
	
	public void setB(B second){
		this.second = second;
	}
	
	public void setException(Exception error){
		this.error = error;
	}
	
	/**
	 * Only an exact ErrorWrapper counts, so instances of a subclass are never equal to one.
	 */
	@Override
	public boolean equals(Object o){
		// Compares first, second and error; any of them may be null.
		if (o == null || o.getClass() != ErrorWrapper.class)
			return false;
		ErrorWrapper<?, ?> other = (ErrorWrapper<?, ?>) o;
		return same(first, other.first) && same(second, other.second) && same(error, other.error);
	}
	
	/**
	 * Two nulls are equal; a null and a non-null value are not.
	 */
	private static boolean same(Object a, Object b){
		return a == null ? b == null : a.equals(b);
	}
	
}
