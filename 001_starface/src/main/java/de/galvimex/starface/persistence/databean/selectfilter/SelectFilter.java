/*
 * Serializable bean describing one saved filter. It holds an owning account, an optional
 * SelectMacro, a display rank, a target table, and an SQL fragment with an order field and
 * direction. Nested enums map logical names to SQL fragments and to column names in the
 * call-record and voicemail tables. equals, hashCode and toString all cover the same twelve
 * fields, so two filters with equal values count as equal.
 */
package de.galvimex.starface.persistence.databean.selectfilter;

import java.io.Serializable;

public class SelectFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Ids default to -1 until a setter assigns them.
	 */
	private int id = -1;
	private int accountId = -1;
	
	private int selectMacroId = -1;
	private SelectMacro selectMacro;

	private String name;
	private String resourceKey;
	
	// Priority in the Display
	private int rank = 0;
	
	private int tableId = -1;
	private int filterKey = -1;
	private String filterSql;
	private String orderField;
	/**
	 * The sort direction is stored as an int and starts at 1.
	 */
	private int orderAsc = 1;
	
	/**
	 * Fixed SQL WHERE fragments keyed by filter kind, read through getSql().
	 */
	public enum FilterSql
	{
		incomingcall( "(incoming = true )" ),
		outgoingcall( "(incoming = false )" ),
		
		/**
		 * A call counts as not answered if either flag is true, so a call that went to voicemail
		 * is included. answered_call excludes such calls by requiring hasvoicemail = false.
		 */
		not_answered( "((noanswer = true ) OR (hasvoicemail = true ))" ),
		
		answered_call( "((hasvoicemail = false ) AND (answered = true ))" ),
		
		/**
		 * lower() on both the column and the pattern makes the substring match ignore case, so
		 * "inbox" in any case matches.
		 */
		voicemail_inbox( "( lower(file) like lower( '%INBOX%' ))" ),
		voicemail_private( "( lower(file) like lower( '%PRIVATE%' ))" ),
		voicemail_old( "( lower(file) like lower( '%OLD%' ))" );
		
		private final String sql;
		
		FilterSql( String sql )
		{
			this.sql = sql;
		}
		
		public String getSql()
		{
			return sql;
		}
	}
	
	/**
	 * Maps logical call-record fields to their SQL column names. For example, duration gives
	 * "billsec" and callernumber gives "src".
	 */
	public enum CdrTableRows
	{
		 id ( "id" ),
		 calldescription ( "clid" ),
		 callernumber ( "src" ),
		 callednumber ( "dst" ),
		 calldate ( "calldate" ),
		 calltime ( "calltime" ),
		 duration ( "billsec" ),
		 noanswer ( "noanswer" ),
		 answered ( "answered" ),
		 hasvoicemail ( "hasvoicemail" ),
		 groupcall ( "groupcall" ),
		 incoming ( "incoming" ),
		 voicemailid ( "voicemailid" ),
		 phonenumber ( "phonenumber" ),
		 /**
		  * The trailing comma before the semicolon is legal Java and leaves room to add constants.
		  */
		 ;

		private final String sqlName;
		
		CdrTableRows( String name )
		{
			this.sqlName = name;
		}
		
		public String getSqlName()
		{
			return this.sqlName;
		}
	}
	
	/**
	 * Uses the same logical names as CdrTableRows but maps them to voicemail columns. For example,
	 * callernumber gives "callerid" here but "src" for call records, so pick the enum that matches
	 * the table being queried.
	 */
	public enum VoicemailTableRows
	{
		 id ( "id" ),
		 calldescription ( "clid" ),
		 callernumber ( "callerid" ),
		 callednumber ( "exten" ),
		 calldate ( "origdate" ),
		 calltime ( "calltime" ),
		 duration ( "duration" ),
		 filepath ( "filepath" ),
		 mailboxid ( "mailboxid" ),
		 mailboxname ( "mailboxname" ),
		 phonenumber ( "phonenumber" ),
		 ;

		private final String sqlName;
		
		VoicemailTableRows( String name )
		{
			this.sqlName = name;
		}
		
		public String getSqlName()
		{
			return this.sqlName;
		}
	}
	
	/**
	 * Sort keys for the voicemail list. Each constant maps to an ORDER BY column name, for example
	 * CallDate to "origdate".
	 */
	public enum VoicemailListSortColumn
	{
		Group ("group"),
		Name ("clid"),
		CallerNumber("callerid"),
		CalledNumber("exten"),
		CallDate("origdate"),
		CallTime("calltime"),
		Duration("duration")
		;
		
		private final String sqlName;
		
		VoicemailListSortColumn( String name )
		{
			this.sqlName = name;
		}
		
		public String getSqlName()
		{
			return this.sqlName;
		}
	}
	
	/**
	 * Sets rank to 0 again, the same value the field initializer already gave it.
	 */
	public SelectFilter()
	{
		this.rank = 0;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getFilterKey() {
		return filterKey;
	}

	public void setFilterKey(int filterKey) {
		this.filterKey = filterKey;
	}



	public String getFilterSql() {
		return filterSql;
	}

	public void setFilterSql(String filterSql) {
		this.filterSql = filterSql;
	}



	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	public SelectMacro getSelectMacro() {
		return selectMacro;
	}

	public void setSelectMacro(SelectMacro selectMacro) {
		this.selectMacro = selectMacro;
	}

	public int getSelectMacroId() {
		return selectMacroId;
	}

	public void setSelectMacroId(int macroId) {
		this.selectMacroId = macroId;
	}

	public int getTableId() {
		return tableId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}

	public int getOrderAsc() {
		return orderAsc;
	}

	public void setOrderAsc(int orderAsc) {
		this.orderAsc = orderAsc;
	}

	public String getOrderField() {
		return orderField;
	}

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	/**
	 * Mixes each field into the result with the multiplier 31, and a null reference field adds 0.
	 * SelectMacro declares no hashCode of its own, so its contribution is identity-based.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + accountId;
		result = prime * result + filterKey;
		result = prime * result + ((filterSql == null) ? 0 : filterSql.hashCode());
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + orderAsc;
		result = prime * result + ((orderField == null) ? 0 : orderField.hashCode());
		result = prime * result + rank;
		result = prime * result + ((resourceKey == null) ? 0 : resourceKey.hashCode());
		result = prime * result + ((selectMacro == null) ? 0 : selectMacro.hashCode());
		result = prime * result + selectMacroId;
		result = prime * result + tableId;		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass() instead of using instanceof means a subclass instance is never
		// equal to a plain SelectFilter.
		if (getClass() != obj.getClass())
			return false;
		SelectFilter other = (SelectFilter) obj;
		if (accountId != other.accountId)
			return false;
		if (filterKey != other.filterKey)
			return false;
		if (filterSql == null) {
			if (other.filterSql != null)
				return false;
		} else if (!filterSql.equals(other.filterSql))
			return false;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (orderAsc != other.orderAsc)
			return false;
		if (orderField == null) {
			if (other.orderField != null)
				return false;
		} else if (!orderField.equals(other.orderField))
			return false;
		if (rank != other.rank)
			return false;
		if (resourceKey == null) {
			if (other.resourceKey != null)
				return false;
		} else if (!resourceKey.equals(other.resourceKey))
			return false;
		// SelectMacro has no equals override, so two macros match here only when they are the same
		// object.
		if (selectMacro == null) {
			if (other.selectMacro != null)
				return false;
		} else if (!selectMacro.equals(other.selectMacro))
			return false;
		if (selectMacroId != other.selectMacroId)
			return false;
		if (tableId != other.tableId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// selectMacro is printed through its inherited Object toString, which shows the class name
		// and a hash rather than its fields.
		return "SelectFilter [id=" + id + ", accountId=" + accountId + ", selectMacroId=" + selectMacroId
				+ ", selectMacro=" + selectMacro + ", name=" + name + ", resourceKey=" + resourceKey + ", rank=" + rank
				+ ", tableId=" + tableId + ", filterKey=" + filterKey + ", filterSql=" + filterSql + ", orderField=" + orderField + ", orderAsc=" + orderAsc + "]";
	}
}
