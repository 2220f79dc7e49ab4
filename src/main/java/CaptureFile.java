/*
 * Holds one capture's name, directory and command templates, and turns them into paths and command
 * lines by replacing $name and other placeholders. The setters normalise names and the directory
 * through Formatter; the original directory is stored unchanged. Each name or directory can be
 * read raw, through Formatter.decoded, or through Formatter.encode, using the encoding current at
 * read time. Optional full path templates wrap the name: the indexed getters use one template,
 * while the others use the first template or fall back to the bare name. The command templates
 * also pass the encoded path through a CaptureEngine's filename substitutions.
 */
import java.io.File;
import java.util.Vector;

public class CaptureFile 
{
	private String 	m_name = "";
	private String 	m_originalName = "";
	private String 	m_commandTemplate = "";
	/**
	 * Each template holds $name where the name goes. Index 0 is the one used by the getters that
	 * take no index.
	 */
	private Vector<String> m_fullPathTemplates = new Vector<String>(); 
	private String 	m_directory = "";
	private String 	m_originalDirectory = "";
	/**
	 * Handed to Formatter on every read; it is not applied when a value is stored.
	 */
	private int		m_encoding = 0;
	private String  m_changeChannelTemplate = "";
	private String  m_changeSettingTemplate = "";
	private String  m_clientGetAddressTemplate = "";
	private boolean m_bSeekable = false;
	/**
	 * Starts at -2, and replaceKeywords treats any negative value as unset.
	 */
	private int m_streamPort = -2;
	
//===============================================================================  
	public void setEncoding( int a_encoding )
	{
		// Conversion happens in the getters, so changing the encoding after names are set changes
		// every later decoded and encoded result.
		m_encoding = a_encoding;		
	}
//===============================================================================  
	public String getName()
	{
		return( Formatter.decoded( m_name, m_encoding ) );
	}
//===============================================================================  
	public String getUnformattedName()
	{
		return( m_name );
	}
//===============================================================================  
	public String getEncodedName()
	{
		return( Formatter.encode( m_name, m_encoding ) );
	}
//===============================================================================  
	public String getOriginalName()
	{
		return( Formatter.decoded( m_originalName, m_encoding ) );
	}
//===============================================================================  
	public String getUnformattedOriginalName()
	{
		return( m_originalName );
	}
//===============================================================================  
	public String getEncodedOriginalName()
	{
		return( Formatter.encode( m_originalName, m_encoding ) );
	}
//===============================================================================  
	public String getDirectory()
	{
		return( Formatter.decoded( m_directory, m_encoding ) );
	}
//===============================================================================  
	public String getUnformattedDirectory()
	{
		return( m_directory );
	}
//===============================================================================  
	public String getEncodedDirectory()
	{
		return( Formatter.encode( m_directory, m_encoding ) );
	}
//===============================================================================  
	public String getOriginalDirectory()
	{
		return( Formatter.decoded( m_originalDirectory, m_encoding ) );
	}
//===============================================================================  
	public String getUnformattedOriginalDirectory()
	{
		return( m_originalDirectory );
	}
//===============================================================================  
	public String getEncodedOriginalDirectory()
	{
		return( Formatter.encode( m_originalDirectory, m_encoding ) );
	}
//===============================================================================  
	public String getDirectoryAndName()
	{
		// Joins with the platform separator. setDirectory has already stripped trailing
		// separators, so the directory side adds no doubled separator.
		return( getDirectory() + File.separator + getName() );
	}
//===============================================================================  
	public String getUnformattedDirectoryAndName()
	{
		return( getUnformattedDirectory() + File.separator + getUnformattedName() );
	}
//===============================================================================  
	public String getEncodedDirectoryAndName()
	{
		return( getEncodedDirectory() + File.separator + getEncodedName() );
	}
//===============================================================================  
	public String getDirectoryAndOriginalName()
	{
		// Uses the current directory, not m_originalDirectory, joined with the original name.
		return( getDirectory() + File.separator + getOriginalName() );
	}
//===============================================================================  
	public String getUnformattedDirectoryAndOriginalName()
	{
		return( getUnformattedDirectory() + File.separator + getUnformattedOriginalName() );
	}
//===============================================================================  
	public String getEncodedDirectoryAndOriginalName()
	{
		return( getEncodedDirectory() + File.separator + getEncodedOriginalName() );
	}
//===============================================================================  
	public int getFilenameCount()
	{		
		return( m_fullPathTemplates.size() );
	}
//===============================================================================  
	public String getFullPath( int a_index )
	{
		// Template "$name.ts" with directory "/rec" and name "show" gives "/rec/show.ts" where the
		// separator is "/". An index at or past getFilenameCount makes Vector.get throw.
		return( m_fullPathTemplates.get( a_index ).replace( "$name", getDirectoryAndName() ) );		
	}
//===============================================================================  
	public String getUnformattedFullPath( int a_index )
	{
		return( m_fullPathTemplates.get( a_index ).replace( "$name", getUnformattedDirectoryAndName() ) );		
	}
//===============================================================================  
	public String getEncodedFullPath( int a_index )
	{
		return( m_fullPathTemplates.get( a_index ).replace( "$name", getEncodedDirectoryAndName() ) );		
	}
//===============================================================================  
	public String getFullPath()
	{
		if( m_fullPathTemplates.isEmpty() )
		{
			// With no templates, the full path is just the directory and name.
			return( getDirectoryAndName() );
		}
		
		return( getFullPath( 0 ) );
	}
//===============================================================================  
	public String getUnformattedFullPath()
	{
		if( m_fullPathTemplates.isEmpty() )
		{
			return( getUnformattedDirectoryAndName() );
		}
		
		return( getUnformattedFullPath( 0 ) );
	}
//===============================================================================  
	public String getEncodedFullPath()
	{
		if( m_fullPathTemplates.isEmpty() )
		{
			return( getEncodedDirectoryAndName() );
		}
		
		return( getEncodedFullPath( 0 ) );
	}
//===============================================================================  
	public String getFilename( int a_index )
	{
		// Same template as getFullPath(int), but $name gets only the name, without the directory.
		return( m_fullPathTemplates.get( a_index ).replace( "$name", getName() ) );		
	}
//===============================================================================  
	public String getUnformattedFilename( int a_index )
	{
		return( m_fullPathTemplates.get( a_index ).replace( "$name", getUnformattedName() ) );		
	}
//===============================================================================  
	public String getEncodedFilename( int a_index )
	{
		return( m_fullPathTemplates.get( a_index ).replace( "$name", getEncodedName() ) );		
	}
//===============================================================================  
	public String getFilename()
	{
		if( m_fullPathTemplates.isEmpty() )
		{
			return( getName() );
		}
		
		return( getFilename( 0 ) );
	}
//===============================================================================  
	public String getUnformattedFilename()
	{
		if( m_fullPathTemplates.isEmpty() )
		{
			return( getUnformattedName() );
		}
		
		return( getUnformattedFilename( 0 ) );
	}
//===============================================================================  
	public String getEncodedFilename()
	{
		if( m_fullPathTemplates.isEmpty() )
		{
			return( getEncodedName() );
		}
		
		return( getEncodedFilename( 0 ) );
	}
//===============================================================================  
	public String getCommandLine( CaptureEngine a_captureEngine  )
	{
		// Builds the encoded directory and name, lets the engine's filename substitutions rewrite
		// it, then puts the result wherever the template has $name. An empty template gives an
		// empty command.
		return( m_commandTemplate.replace( "$name", a_captureEngine.formatFileName( getEncodedDirectoryAndName() ) ) );
	}
//===============================================================================  
	public String getChangeChannelCommand( CaptureEngine a_captureEngine  )
	{
		return( m_changeChannelTemplate.replace( "$name", a_captureEngine.formatFileName( getEncodedDirectoryAndName() ) ) );
	}
//===============================================================================  
	public String getChangeSettingCommand( CaptureEngine a_captureEngine  )
	{
		return( m_changeSettingTemplate.replace( "$name", a_captureEngine.formatFileName( getEncodedDirectoryAndName() ) ) );
	}
//===============================================================================  
	public String getClientGetAddress( CaptureEngine a_captureEngine  )
	{
		return( m_clientGetAddressTemplate.replace( "$name", a_captureEngine.formatFileName( getEncodedDirectoryAndName() ) ) );
	}
//===============================================================================  
	public void setName( String a_name )
	{
		m_name = Formatter.formatDirectory( a_name );
	}
//===============================================================================  
	public void setOriginalName( String a_originalName )
	{
		m_originalName = Formatter.formatDirectory( a_originalName );
	}
//===============================================================================  
	public void setDirectory( String a_directory )
	{		
		// Trailing separators are removed one at a time after formatDriveDirectory: if it returns
		// "/rec//", the loop leaves "/rec". A result made only of separators ends up empty.
		m_directory = Formatter.formatDriveDirectory( a_directory );
		
		while( m_directory.endsWith( File.separator ) )
		{
			m_directory = m_directory.substring( 0, m_directory.length() - 1 );
		}
	}
//===============================================================================  
	public void setOriginalDirectory( String a_originalDirectory )
	{
		// Stored without the Formatter pass that setDirectory applies.
		m_originalDirectory = a_originalDirectory;		
	}
//===============================================================================  
	public void setCommandTemplate( String a_command )
	{
		m_commandTemplate = a_command;
	}
//===============================================================================  
	public void setChangeChannelTemplate( String a_changeChannelTemplate )
	{
		m_changeChannelTemplate = a_changeChannelTemplate;
	}
//===============================================================================  
	public void setChangeSettingTemplate( String a_changeSettingTemplate )
	{
		m_changeSettingTemplate = a_changeSettingTemplate;
	}
//===============================================================================  
	public void setClientGetAddressTemplate( String a_clientGetAddressTemplate )
	{
		m_clientGetAddressTemplate = a_clientGetAddressTemplate;
	}
//===============================================================================  
	public void setSeekable( boolean a_bSeekable )
	{
		m_bSeekable = a_bSeekable;
	}
//===============================================================================  
	public boolean isSeekable()
	{
		return( m_bSeekable );
	}
//===============================================================================  
	public void addFullPathTemplate( String a_sFullPathTemplate )
	{
		m_fullPathTemplates.add( a_sFullPathTemplate );
	}
//===============================================================================  
	public void setFullPathTemplates( Vector<String> a_vFullPath )
	{
		// Keeps the caller's Vector itself, so later addFullPathTemplate calls and outside changes
		// to that Vector affect each other.
		m_fullPathTemplates = a_vFullPath;
	}
//===============================================================================  
	public void setStreamPort( int a_streamPort )
	{
		m_streamPort = a_streamPort;
	}
//===============================================================================  
	public int getStreamPort( )
	{
		return( m_streamPort );
	}
//===============================================================================  
	public String replaceKeywords( String a_sParameters )
	{
		// While the port is negative, including the initial -2, $streamport becomes the literal
		// "8006".
		a_sParameters = a_sParameters.replace( "$streamport", ( m_streamPort < 0 ? "8006" : Integer.toString( m_streamPort ) ) );
		a_sParameters = a_sParameters.replace( "$name", getDirectoryAndName() );
		a_sParameters = a_sParameters.replace( "$originalname", getDirectoryAndOriginalName() );
		// $filenameonly must be replaced before $filename, and $encfilenameonly before
		// $encfilename, because each shorter token is a prefix of the longer one. In the other
		// order, "$filenameonly" would turn into the full path followed by "only".
		a_sParameters = a_sParameters.replace( "$filenameonly", getFilename() );
		a_sParameters = a_sParameters.replace( "$encfilenameonly", getEncodedFilename() );
		a_sParameters = a_sParameters.replace( "$filename", getFullPath() );
		a_sParameters = a_sParameters.replace( "$encfilename", getEncodedFullPath() );
		// The order of these two does not matter: inside "$enccapturepath", "capturepath" follows
		// "enc", not "$", so the $capturepath token does not occur there.
		a_sParameters = a_sParameters.replace( "$enccapturepath", getEncodedDirectory() );
		a_sParameters = a_sParameters.replace( "$capturepath", getDirectory() );
	
		return( a_sParameters );
	}
 
}
