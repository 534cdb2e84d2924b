/*
 * Pairs each encoding constant with the Java charset name that getCharsetCode returns for it.
 */
package com.valrabex.sugarloaf;

public enum EnumEncoding
{
	LATIN1("EUC-KR"), UTF8("UTF-8"), USASCII("US-ASCII"), UTF16LE("UTF-16LE");
	
	private String charsetCode = null;

	private EnumEncoding(String charsetCode)
	{
		this.charsetCode = charsetCode;
	}
	
	public String getCharsetCode()
	{
		return charsetCode;
	}
}
