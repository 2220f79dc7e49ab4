/*
 * Loads a capture engine definition from a text file of "Key->value" lines, then answers questions
 * about it: which commands to send, and whether a line read back from the engine matches a
 * configured message. SetEngine must run first. It fills the fields, gathers user keyword pairs,
 * and after reading the whole file rewrites every command and message through those keywords. The
 * matching methods split a configured message around a $rid placeholder, so the text in that slot
 * can be compared or extracted. formatFileName and replaceKeywords apply the loaded substitutions
 * to text the caller supplies.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

public class CaptureEngine 
{
	private String 	name = "";
	private boolean m_bStdin = true;
	private boolean m_bStdout = true;
	private boolean m_bExitTerminate = false;
	/**
	 * Set by the "Can Record Multiple" key and stays false unless that value is exactly 1.
	 */
	private boolean bCanRecordMultiple = false;
	private String initialCommand = "";
	private String captureEngineReadyMessage = "";
	private String recordingStartedMessage = "";
	private String recordingErrorMessage = "";
	private String stopRecordingCommand = "";
	private String recordingStoppedMessage = "";
	private String exitCommand = "";
	private String captureEngineExitingMessage = "";
	/**
	 * Parallel lists: entry i of charSubstitutionFroms is replaced by entry i of
	 * charSubstitutionTos in formatFileName. Both are added to together, so their sizes stay
	 * equal.
	 */
	private Vector<String> charSubstitutionFroms = new Vector<String>();
	private Vector<String> charSubstitutionTos = new Vector<String>();
	private String m_initialLocalPreviewCommand = "";
	private String m_initialRemotePreviewCommand = "";
	private String m_initialLocalSurfCommand = "";
	private String m_initialRemoteSurfCommand = "";
	private String m_changeSettingCommand = "";
	private String m_signalStatisticCommand = "";
	/**
	 * Non-empty default kept when the file has no Signal Statistic Message line. isSignalStatistic
	 * matches by prefix, so an empty value here would match every line.
	 */
	private String m_signalStatisticMessage = "uweVl92j257fK";
	private String m_pidChangeMessage = "";
	private String m_initialEpgScanCommand = "";
	private String m_epgScanCommand = "";
	private String m_stopEpgScanCommand = "";
	private String m_initialScanCommand = "";
	private String m_initialProviderScanCommand = "";
	private String m_deviceListCommand = "";
	/**
	 * Stays -1 when the file has no Device Index Base line, and becomes -1 when that value does
	 * not parse.
	 */
	private int m_deviceIndexBase = -1;
	
	/**
	 * Parallel keyword pairs, applied in file order by replaceKeywordsUser to every loaded command
	 * and message.
	 */
	private Vector<String> m_keywordFroms = new Vector<String>();
	private Vector<String> m_keywordTos = new Vector<String>();
	
	
//===============================================================================  
	protected String getValue( String a_sLine )
	{
		// Returns everything after the first "->", untrimmed. Callers pass only lines that start
		// with a known "Key->" prefix, so the first arrow is the key's own. A value such as
		// "A<-To->B" therefore keeps its inner arrows.
		int i;
		String value;

		i = a_sLine.indexOf( "->" );
		value = a_sLine.substring( i + 2 );

		return( value );
	}
//===============================================================================  
	protected int getValueInt( String a_sLine, int a_iDefault )
	{
		int value;

		try
		{
			// Integer.parseInt does not trim. "Device Index Base-> 2" yields " 2", which fails and
			// gives the default.
			value = Integer.parseInt( getValue( a_sLine ) );
		}
		catch( Exception e )
		{
			value = a_iDefault;
		}
		
		return( value );
	}
//===============================================================================  
	public boolean SetEngine( String a_engineName, String a_sFileName )
	{
		// Trims each line and tests it against an else-if chain of key prefixes, so each line sets
		// at most one key and unknown lines are ignored. Returns false and logs the reason when
		// the file is missing, over 8192 bytes, has a malformed Keyword or Filename Character
		// Substitution line, or throws while reading. The engine name is set only on success.
		File f;
		BufferedReader reader;
		String sLine, sTrimmedLine;
		String subArray[] = null;
				
		// Only the two pair lists and the commands built up with += are reset, so a second call
		// does not append to the previous engine's values. Single-value keys are overwritten only
		// when the new file contains them.
		charSubstitutionFroms.removeAllElements();
		charSubstitutionTos.removeAllElements();
		
		m_keywordFroms.clear();
		m_keywordTos.clear();
		
		m_changeSettingCommand = "";
		m_signalStatisticCommand = "";
		stopRecordingCommand = "";
		exitCommand = "";
		m_epgScanCommand = "";
		m_stopEpgScanCommand = "";
		m_deviceListCommand = "";
		
		try
		{			
			f = new File( a_sFileName );
			
			if( !f.exists() || !f.isFile() )
			{
				DVScheduler.log( "Capture engine file (" + a_sFileName + ") doesn't exist" );
				
				return( false );
			}
			
			// Caps the input at 8192 bytes before opening it.
			if( f.length() > 8192 )
			{
				DVScheduler.log( "Capture engine file (" + a_sFileName + ") > 8192 bytes - too big, check for error" );
				
				return( false );
			}

			reader = new BufferedReader( new FileReader( a_sFileName ) );

			while((sLine = reader.readLine()) != null)
			{
				sTrimmedLine = sLine.trim();

				if( sTrimmedLine.startsWith( "Keyword->" ) )
				{
					// "Keyword->$dev<-To->2" gives ["$dev", "2"]. String.split drops trailing
					// empty strings, so "Keyword->$dev<-To->" yields one element and is rejected.
					// A line with two "<-To->" markers, or an empty left side, is rejected too.
					subArray = getValue( sTrimmedLine ).split( "<-To->" );
					
					if( ( subArray.length == 2 ) && ( subArray[0].length() > 0 ) )
					{
						m_keywordFroms.add( subArray[0] );
						m_keywordTos.add( subArray[1] );
					}
					else
					{
						DVScheduler.log( "Error with " + sTrimmedLine );
						// The reader is closed here because this early return skips the close
						// after the loop.
						reader.close();
						return( false );
					}
				}
				else if( sTrimmedLine.startsWith( "Can Record Multiple->" ) )		
				{
					// 21 is the length of "Can Record Multiple->". Only the exact value 1, after
					// trimming, turns the flag on; anything else, including "true", turns it off.
					bCanRecordMultiple = sTrimmedLine.substring(21).trim().equals("1");
				}
				else if( sTrimmedLine.startsWith( "Stdin->" ) )		
				{
					m_bStdin = sTrimmedLine.substring(7).trim().equals("1");
				}
				else if( sTrimmedLine.startsWith( "Stdout->" ) )		
				{
					m_bStdout = sTrimmedLine.substring(8).trim().equals("1");
				}
				else if( sTrimmedLine.startsWith( "ExitTerminate->" ) )		
				{
					m_bExitTerminate = sTrimmedLine.substring(15).trim().equals("1");
				}
				else if( sTrimmedLine.startsWith( "Initial Command->" ) )		
				{
					// 17 is exactly the key length. Since the whole line was trimmed, only spaces
					// right after the arrow survive in the value.
					initialCommand = sTrimmedLine.substring(17);
				}
				else if( sTrimmedLine.startsWith( "Initial Local Preview Command->" ) )		
				{
					m_initialLocalPreviewCommand = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Initial Remote Preview Command->" ) )		
				{
					m_initialRemotePreviewCommand = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Initial Local Surf Command->" ) )		
				{
					m_initialLocalSurfCommand = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Initial Remote Surf Command->" ) )		
				{
					m_initialRemoteSurfCommand = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Change Setting Command->" ) )		
				{
					// Repeated lines accumulate. Change Setting Command lines "a" and "b" give
					// "a\nb\n", with each command ending in a newline. The other += keys below
					// build their values the same way.
					m_changeSettingCommand += getValue( sTrimmedLine ) + "\n";					
				}
				else if( sTrimmedLine.startsWith( "Signal Statistic Command->" ) )		
				{
					m_signalStatisticCommand += getValue( sTrimmedLine ) + "\n";					
				}
				else if( sTrimmedLine.startsWith( "Signal Statistic Message->" ) )		
				{
					m_signalStatisticMessage = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Capture Engine Ready Message->" ) )		
				{
					// 30 is the length of "Capture Engine Ready Message->".
					captureEngineReadyMessage = sTrimmedLine.substring(30);
				}
				else if( sTrimmedLine.startsWith( "Recording Started Message->" ) )		
				{
					recordingStartedMessage = sTrimmedLine.substring(27);
				}
				else if( sTrimmedLine.startsWith( "Recording Error Message->" ) )		
				{
					recordingErrorMessage = sTrimmedLine.substring(25);
				}
				else if( sTrimmedLine.startsWith( "PID Change Message->" ) )		
				{
					m_pidChangeMessage = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Stop Recording Command->" ) )		
				{
					stopRecordingCommand += getValue( sTrimmedLine ) + "\n";
				}
				else if( sTrimmedLine.startsWith( "Recording Stopped Message->" ) )		
				{
					recordingStoppedMessage = sTrimmedLine.substring(27);
				}
				else if( sTrimmedLine.startsWith( "Exit Command->" ) )		
				{
					exitCommand += getValue( sTrimmedLine ) + "\n";
				}
				else if( sTrimmedLine.startsWith( "Capture Engine Exiting Message->" ) )		
				{
					captureEngineExitingMessage = sTrimmedLine.substring(32);
				}
				else if( sTrimmedLine.startsWith( "Filename Character Substitution->" ) )		
				{
					// 33 is the length of "Filename Character Substitution->". The split rules are
					// the same as for Keyword lines.
					subArray = sTrimmedLine.substring(33).split( "<-To->" );
					
					if( ( subArray.length == 2 ) && ( subArray[0].length() > 0 ) )
					{
						charSubstitutionFroms.add( subArray[0] );
						charSubstitutionTos.add( subArray[1] );
					}
					else
					{
						DVScheduler.log( "Error with " + sTrimmedLine );
						reader.close();
						return( false );
					}
				}
				else if( sTrimmedLine.startsWith( "Initial Scan Command->" ) )		
				{
					m_initialScanCommand = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Initial Provider Scan Command->" ) )		
				{
					m_initialProviderScanCommand = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "Initial EPG Scan Command->" ) )		
				{
					m_initialEpgScanCommand = getValue( sTrimmedLine );
				}
				else if( sTrimmedLine.startsWith( "EPG Scan Command->" ) )		
				{
					m_epgScanCommand += getValue( sTrimmedLine ) + "\n";
				}
				else if( sTrimmedLine.startsWith( "Stop EPG Scan Command->" ) )		
				{
					m_stopEpgScanCommand += getValue( sTrimmedLine ) + "\n";
				}
				else if( sTrimmedLine.startsWith( "Device List Command->" ) )		
				{
					m_deviceListCommand += getValue( sTrimmedLine ) + "\n";
				}
				else if( sTrimmedLine.startsWith( "Device Index Base->" ) )		
				{
					// Takes -1 when the value is not a plain integer.
					m_deviceIndexBase = getValueInt( sTrimmedLine, -1 );
				}
					
			}
			
			reader.close();
		}
		catch( Exception e )
		{
			// Fields set by lines read before the failure keep their new values. Keyword
			// replacement and the name update below are skipped.
			DVScheduler.log( "Error reading capture engine file (" + a_sFileName + ")" );
			e.printStackTrace();
			
			return( false );
		}
		
		// Reached only after a successful read, so a failed load leaves the earlier name in place.
		name = a_engineName;
		
		// Keyword replacement runs only after the whole file is read, so a Keyword line takes
		// effect even when it comes after the commands it rewrites.
		initialCommand = replaceKeywordsUser( initialCommand );
		captureEngineReadyMessage = replaceKeywordsUser( captureEngineReadyMessage );
		recordingStartedMessage = replaceKeywordsUser( recordingStartedMessage );
		recordingErrorMessage = replaceKeywordsUser( recordingErrorMessage );
		stopRecordingCommand = replaceKeywordsUser( stopRecordingCommand );
		recordingStoppedMessage = replaceKeywordsUser( recordingStoppedMessage );
		exitCommand = replaceKeywordsUser( exitCommand );
		captureEngineExitingMessage = replaceKeywordsUser( captureEngineExitingMessage );
		m_initialLocalPreviewCommand = replaceKeywordsUser( m_initialLocalPreviewCommand );
		m_initialRemotePreviewCommand = replaceKeywordsUser( m_initialRemotePreviewCommand );
		m_initialLocalSurfCommand = replaceKeywordsUser( m_initialLocalSurfCommand );
		m_initialRemoteSurfCommand = replaceKeywordsUser( m_initialRemoteSurfCommand  );
		m_changeSettingCommand = replaceKeywordsUser( m_changeSettingCommand );
		m_signalStatisticCommand = replaceKeywordsUser( m_signalStatisticCommand );
		m_pidChangeMessage = replaceKeywordsUser( m_pidChangeMessage );
		// Rewritten like the others, including its built-in default when the file does not set it.
		m_signalStatisticMessage = replaceKeywordsUser( m_signalStatisticMessage );
		m_initialEpgScanCommand = replaceKeywordsUser( m_initialEpgScanCommand );
		m_epgScanCommand = replaceKeywordsUser( m_epgScanCommand );
		m_stopEpgScanCommand = replaceKeywordsUser( m_stopEpgScanCommand );
		m_initialScanCommand = replaceKeywordsUser( m_initialScanCommand );
		m_initialProviderScanCommand = replaceKeywordsUser( m_initialProviderScanCommand );
		m_deviceListCommand = replaceKeywordsUser( m_deviceListCommand );
		
		return( true );
	}
//===============================================================================  
	public String getName()
	{
		return( name );
	}
//===============================================================================  
	public boolean isCanRecordMultiple()
	{
		return( bCanRecordMultiple );
	}

//===============================================================================  
	public boolean isStdin()
	{
		return( m_bStdin );
	}

//===============================================================================  
	public boolean isStdout()
	{
		return( m_bStdout );
	}

//===============================================================================  
	public boolean isExitTerminate()
	{
		return( m_bExitTerminate );
	}

//===============================================================================  
	public String getInitialCommand()
	{
		return initialCommand;
	}

//===============================================================================  
	public String getInitialLocalPreviewCommand()
	{
		return m_initialLocalPreviewCommand;
	}
//===============================================================================  
	public String getInitialRemotePreviewCommand()
	{
		return m_initialRemotePreviewCommand;
	}
//===============================================================================  
	public String getInitialLocalSurfCommand()
	{
		return m_initialLocalSurfCommand;
	}
//===============================================================================  
	public String getInitialRemoteSurfCommand()
	{
		return m_initialRemoteSurfCommand;
	}
//===============================================================================  
	public String getChangeSettingCommand()
	{
		return m_changeSettingCommand;
	}
//===============================================================================  
	// may include more than one command separated by newline
	public String getSignalStatisticCommand()
	{
		return m_signalStatisticCommand;
	}
//===============================================================================  
	public String getStopRecordingCommand()
	{
		return stopRecordingCommand;
	}
//===============================================================================  
	public String getExitCommand()
	{
		return exitCommand;
	}
//===============================================================================  
	// rid is where $rid is
	protected boolean isMessage( String a_inputLine, String a_message, long a_rid )
	{
		// Checks a line against a message for one known id. A message without $rid must equal the
		// line exactly. With $rid, the text before and after the placeholder must frame the line,
		// and the middle must parse as a long equal to a_rid. An empty message or an empty line
		// never matches.
		String sBefore, sAfter;
		int ridPosition;
		int ridLength;
		long ridTest;
		
		if( ( a_message.isEmpty() == false ) && ( a_inputLine.isEmpty() == false ) )
		{
			ridPosition = a_message.indexOf( "$rid" );
			
			if( ridPosition >= 0 )
			{
				sBefore = a_message.substring( 0, ridPosition ); 
				sAfter = a_message.substring( ( ridPosition + 4 ) );				
				
				if( a_inputLine.startsWith( sBefore ) &&
					a_inputLine.endsWith( sAfter ) )
				{
					ridLength = a_inputLine.length() - sBefore.length() - sAfter.length();
					
					// ridLength is zero or less when the prefix and suffix cover or overlap the
					// whole line. For example, message "a$ridb" with line "ab" gives 0, and the
					// method returns false.
					if( ridLength > 0 )
					{
						try
						{
							// The id starts at ridPosition in the line too, because the line
							// begins with sBefore, whose length is ridPosition. parseLong rejects
							// spaces, so "Recording  42 started" gives " 42" and no match.
							ridTest = Long.parseLong( a_inputLine.substring( ridPosition, ( ridPosition + ridLength ) ) );
							
							if( a_rid != ridTest )
							{
								return( false );
							}
							
							return( true );
						}
						catch( Exception e )
						{
							return( false );
						}
					}
				}
			
				return( false );
			}
			else
			{
				return( a_inputLine.equals( a_message ) );
			}
		}
		
		return( false );
	}
//===============================================================================  
	// we don't know rid
	protected boolean isMessage( String a_inputLine, String a_message )
	{
		// Uses the same framing test as the overload above but skips parsing, so any non-empty
		// middle matches, digits or not.
		String sBefore, sAfter;
		int ridPosition;
		int ridLength;
		
		if( ( a_message.isEmpty() == false ) && ( a_inputLine.isEmpty() == false ) )
		{
			ridPosition = a_message.indexOf( "$rid" );
			
			if( ridPosition >= 0 )
			{
				sBefore = a_message.substring( 0, ridPosition ); 
				sAfter = a_message.substring( ( ridPosition + 4 ) );				
				
				if( a_inputLine.startsWith( sBefore ) && a_inputLine.endsWith( sAfter ) )				
				{
					ridLength = a_inputLine.length() - sBefore.length() - sAfter.length();
					
					if( ridLength > 0 )
					{
						return( true );
					}
				}
			
				return( false );
			}
			else
			{
				return( a_inputLine.equals( a_message ) );
			}
		}
		
		return( false );
	}
//===============================================================================  
	protected Long getRID( String a_inputLine, String a_message )
	{
		// Returns the id between the framing text, or null when the message has no $rid, the line
		// does not fit the frame, nothing lies between the two parts, or the middle is not a long.
		// An empty message has no $rid, so it gives null.
		String sBefore, sAfter;
		int ridPosition;
		int ridLength;
		Long rid = null;
		
		
		ridPosition = a_message.indexOf( "$rid" );
		
		if( ridPosition >= 0 )
		{
			sBefore = a_message.substring( 0, ridPosition ); 
			sAfter = a_message.substring( ( ridPosition + 4 ) );				
			
			if( a_inputLine.startsWith( sBefore ) &&
				a_inputLine.endsWith( sAfter ) )
			{
				ridLength = a_inputLine.length() - sBefore.length() - sAfter.length();
				
				if( ridLength > 0 )
				{
					try
					{
						rid = Long.parseLong( a_inputLine.substring( ridPosition, ( ridPosition + ridLength ) ) );						
						return( rid );
					}
					catch( Exception e )
					{
						return( null );
					}
				}
			}
			
			return( null );
		}
	
		return( null );
	}
//===============================================================================  
	public boolean isRecordingStarted( String a_inputLine, long a_rid )
	{
		return( isMessage( a_inputLine, recordingStartedMessage, a_rid ) );
	}
//===============================================================================  
	// rid not known
	public boolean isRecordingStarted( String a_inputLine )
	{
		// Any text in the $rid slot is accepted here.
		return( isMessage( a_inputLine, recordingStartedMessage ) );
	}
//===============================================================================  
	public boolean isRecordingError( String a_inputLine, long a_rid )
	{
		return( isMessage( a_inputLine, recordingErrorMessage, a_rid ) );
	}
//===============================================================================  
	// rid not known
	public boolean isRecordingError( String a_inputLine )
	{
		return( isMessage( a_inputLine, recordingErrorMessage ) );
	}
//===============================================================================  
	// and return rid from message
	public Long getRecordingError( String a_inputLine )
	{
		// Both detects and extracts: null means the line is not this error or carries no parseable
		// id.
		return( getRID( a_inputLine, recordingErrorMessage ) );
	}
//===============================================================================  
	public boolean isPidChange( String a_inputLine )
	{
		return( isMessage( a_inputLine, m_pidChangeMessage ) );
	}
//===============================================================================  
	// and return rid from message
	public Long getPidChange( String a_inputLine )
	{
		return( getRID( a_inputLine, m_pidChangeMessage ) );
	}
//===============================================================================  
	public boolean isRecordingStopped( String a_inputLine, long a_rid )
	{
		return( isMessage( a_inputLine, recordingStoppedMessage, a_rid ) );
	}
//===============================================================================  
	// rid not known
	public boolean isRecordingStopped( String a_inputLine )
	{
		return( isMessage( a_inputLine, recordingStoppedMessage ) );
	}
//===============================================================================  
	public boolean isCaptureEngineReady( String a_inputLine )
	{		
		// Plain equality, so a $rid in this message is not treated as a placeholder. Unlike
		// isMessage, an empty ready message matches an empty line.
		return( a_inputLine.equals( captureEngineReadyMessage ) );
	}
//===============================================================================  
	public boolean isCaptureEngineExiting( String a_inputLine )
	{
		return( a_inputLine.equals( captureEngineExitingMessage ) );
	}
//===============================================================================  
	public boolean isSignalStatistic( String a_inputLine )
	{		
		// Any line that begins with the message counts, whatever follows it.
		return( a_inputLine.startsWith( m_signalStatisticMessage ) );
	}
//===============================================================================  
	public String getInitialScanCommand()
	{
		return m_initialScanCommand;
	}
//===============================================================================  
	public String getInitialProviderScanCommand()
	{
		return m_initialProviderScanCommand;
	}
//===============================================================================  
	public String getInitialEpgScanCommand()
	{
		return m_initialEpgScanCommand;
	}
//===============================================================================  
	public String getEpgScanCommand()
	{
		return m_epgScanCommand;
	}
//===============================================================================  
	public String getStopEpgScanCommand()
	{
		return m_stopEpgScanCommand;
	}
//===============================================================================  
	public String getDeviceListCommand()
	{
		return m_deviceListCommand;
	}
//===============================================================================  
	public int getdeviceIndexBase()
	{
		return m_deviceIndexBase;
	}
//===============================================================================  
	public String formatFileName( String a_sFileName )
	{
		// Applies each substitution pair in file order, and each replace works on the previous
		// result. With pairs ":"→"-" then "-"→"_", "a:b" becomes "a-b" and then "a_b". Every
		// occurrence is replaced, and matching is literal, not regex.
		String sFormattedName = a_sFileName;
		
		for( int i = 0; i < charSubstitutionFroms.size(); i++ )
		{
			sFormattedName = sFormattedName.replace( charSubstitutionFroms.get( i ), charSubstitutionTos.get( i ) );
		}
		
		return( sFormattedName );
	}
//===============================================================================  
	private String replaceKeywordsUser( String a_sLine )
	{
		// Literal replacement of every occurrence, pair by pair in file order, so a later pair can
		// rewrite text that an earlier pair inserted.
		String sReplacedKeywordLine = a_sLine;

		for( int i = 0; i < m_keywordFroms.size(); ++i )
		{
			sReplacedKeywordLine = sReplacedKeywordLine.replace( m_keywordFroms.get( i ), m_keywordTos.get( i ) );			
		}
		
		return( sReplacedKeywordLine );
	}
//===============================================================================  
	public String replaceKeywords( String a_sParameters )
	{
		// User keywords go first. $captureenginename then becomes the name set by a successful
		// SetEngine, or the empty initial name before one.
		a_sParameters = replaceKeywordsUser( a_sParameters );		
		
		a_sParameters = a_sParameters.replace( "$captureenginename", getName() );

		return( a_sParameters );
	}
	
}
