/*
 * Holds a fixed table pairing a database label with the fully qualified name of a JDBC statement
 * implementation class. getValues hands out that static array, and each entry exposes its two
 * strings through public fields and getters.
 */
package com.valrabex.sugarloaf.engineer;

public class EnumJdbcClass {

	/**
	 * Six entries in this order. getValues returns this same array rather than a copy, so every
	 * caller shares it.
	 */
	private static EnumJdbcClassItem[] values = new EnumJdbcClassItem[]{
			new EnumJdbcClassItem("ORACLE","oracle.jdbc.driver.OracleStatement"),
			new EnumJdbcClassItem("MSSQL","com.microsoft.sqlserver.jdbc.SQLServerStatement"),
			new EnumJdbcClassItem("MYSQL","com.mysql.jdbc.StatementImpl"),
			new EnumJdbcClassItem("TIBERO","com.tmax.tibero.jdbc.driver.TbStatement"),
			new EnumJdbcClassItem("CUBRID","cubrid.jdbc.driver.CUBRIDStatement"),
			new EnumJdbcClassItem("DB2/UDB","com.ibm.db2.jcc.am.CallableStatement")
			};

	public static EnumJdbcClassItem[] getValues(){
		return values;
	}

	public static class EnumJdbcClassItem {

		public String name;
		public String className;
		
		public EnumJdbcClassItem(String name, String className) {
			super();
			
			this.name = name;
			this.className = className;
		}
		
		public String getName() {
			return name;
		}
		public String getClassName() {
			return className;
		}
	}
}
