/*
 * Holds an address split at its first '/' into a lowercased address part and a path part that
 * keeps the slash, and offers comparison, a validity check and pieces of the address.
 */
package unnamed;

public final class EmailAddress
{
	/*-------------------------------------------------------------------------
	 * Splits "address/path" into its two parts; the address part is
	 * normalized.
	 -------------------------------------------------------------------------*/
	public String address;
	public String path;
	
	public EmailAddress( String fullAddress )
	{
		parse( fullAddress );
		return;
	}
		
	private void parse( String fullAddress )
	{
		int split = fullAddress.indexOf( '/' );
		if ( split < 0 ) split =  fullAddress.length();
		path    = fullAddress.substring( split );
		address = StringUtils.toLowerCase( fullAddress.substring( 0, split ) );
		return;
	}
	
	public final boolean matches( EmailAddress given, boolean needPath )
	{
		/*---------------------------------------------------------------------
		 * Compares the addresses, and the paths too when needPath is set.
		 ---------------------------------------------------------------------*/
		if ( given == null ) return false;
		// Both addresses are lowercased, so case is ignored here; paths are compared exactly.
		if ( ! address.equals( given.address ) ) return false;
		if ( ! needPath ) return true;
		return path.equals( given.path );
	}
	
	public final boolean isValid()
	{
		// Any '@' makes this false; only an address without one is passed to the domain check.
		if ( address.indexOf( '@' ) >= 0 ) return false;
		return EmailValidator.isValidDomain( address );
	}
	
	public final boolean hasPath()
	{
		return path.length() != 0;
	}
	
	public final String getDomain()
	{
		try
		{
			int head = address.indexOf( '@' ) + 1;
			int tail = address.indexOf( '.', head );
			return address.substring( head, tail );
		}
		catch ( Exception ex )
		{
			return "-";
		}
	}
	
	public final String getFullAddress()
	{
		if ( path.length() == 0 ) return address;
		else return new StringBuffer().append( address ).append( path ).toString();
	}
	
	public final String getUser()
	{
		try
		{
			// With no '@' the index is -1, the substring throws and the whole address is returned.
			int tail = address.indexOf( '@' );
			return address.substring( 0, tail);
		}
		catch ( Exception ex )
		{
			return address;
		}
	}
}
