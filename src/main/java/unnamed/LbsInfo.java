/*
 * Holds four optional cell-location strings, reports whether all of them are set and prints only
 * the ones that are.
 */
package unnamed;

public final class LbsInfo
{
	/*-------------------------------------------------------------------------
	 * Cell location info: country code, carrier, cell id and LAC.
	 -------------------------------------------------------------------------*/
	public String countyCode;
	public String carrier;
	public String cellId;
	public String lac;
	
	public final boolean isComplete()
	{
		return countyCode != null && carrier != null && cellId != null &&lac != null;
	}
	
	public final String toString()
	{
		// Example: with only carrier "X" set this gives "LbsInfo-[Carrier:X]".
		StringBuffer res = new StringBuffer( "LbsInfo-" );
		if ( countyCode != null ) res.append( "[CountyCode:" ).append( countyCode ).append( "]" );
		if ( carrier != null ) res.append( "[Carrier:" ).append( carrier ).append( "]" );
		if ( cellId != null ) res.append( "[CellId:" ).append( cellId ).append( "]" );
		if ( lac != null )  res.append( "[LAC:" ).append( lac ).append( "]" );
		return res.toString();
	}
}
