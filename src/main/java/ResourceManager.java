/*
 * Reads binary blocks and localized strings from jar resources, keeping one open stream per kind
 * so forward reads skip ahead instead of reopening. Block ids carry a file number in bits 16-30
 * and a table index in the low 15 bits; a set top bit marks a standalone file named by the index.
 * Locale files "l<n>" hold 7 skipped bytes, a UTF name, 275 int string offsets, then the strings.
 * init must run first, since every method uses instance and the offset tables it fills.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceManager
{

  // Fields
  private static ResourceManager instance = null;
  /**
   * Read from the start of "r0". Non-negative entries are block start offsets within their file;
   * negative entries give a standalone file's length as the negated value; entry 107 is used as
   * the end of file 0.
   */
  private static int       [] offsets             = null;
  private static int       [] stringOffsets       = null;

  /**
   * Byte position of dataStream within its current file, or -2 when unknown; after init it is 108
   * * 4 = 432.
   */
  private static int    offsetsByteSize   = - 2;
  private static DataInputStream dataStream    = null;
  private static String currentResource    = null            ;
  /**
   * Id of the string at which stringStream is positioned, or -2 when that is unknown.
   */
  private static int    stringCursor      = - 2;
  private static DataInputStream stringStream  = null;
  private static String [] localeNames        = null;
  private static int    currentLocale    = 0               ;

  // Methods

  private ResourceManager()
  {
  }

  public static final void init()
  {
    if(instance == null) {
    	instance = new ResourceManager();
    }

    try {
    	currentResource = "r0";
    	InputStream in = instance.getClass().getResourceAsStream(currentResource);
    	dataStream = new DataInputStream(in);

    	offsets = new int[108];

    	for ( int i = 0 ; i < offsets.length ; i ++ )
    	{
    		offsets[i] = dataStream.readInt();
    	}

    	offsetsByteSize = offsets.length * 4         ;
    	stringCursor    = - 2                ;
    	stringOffsets   = new int[275];

    	selectLocale( Settings.getSlot( 2 ) );
    } catch ( Exception e )
    {
    }
  }

  public static final byte[] loadBlock(int resourceId)
  {
    byte [] result     = null;
    DataInputStream file     = null;
    int             resNumber = 0   ;

    if( resourceId != - 1 )
    {
      try
      {
        // Example: id 0x00050003 reads table entry 3 from file "r5".
        resNumber = ( resourceId & 0x7FFFFFFF) >> 16;

        // continue reading the open stream when the block lies ahead in the same file
        if ( offsetsByteSize != - 2 && offsets[ resourceId & 32767 ] >= offsetsByteSize && currentResource.equals( "r" + resNumber ) && ( resourceId & 0x80000000 ) == 0 )
        {
      	  dataStream.skipBytes( ( offsets[ resourceId & 32767 ] - offsetsByteSize ) );
      	  file = dataStream;
        }
        else
        {
      	  if ( dataStream != null ) {
      		  dataStream.close();
      		  dataStream = null ;
      	  }

      	  currentResource = new StringBuffer().append( "r" ).append( resNumber ).toString();
      	  file = openStream( resourceId );
        }

        result = new byte[ blockLength( resourceId ) ];
        file.readFully( result );

        if ( ( resourceId & 0x80000000 ) == 0 )
        {
      	  // Recording the block's end lets a later block in the same file be reached by skipping
      	  // forward.
      	  offsetsByteSize = ( offsets[ resourceId & 32767 ] + result.length );
      	  dataStream = file;
        }
        else
        {
      	  offsetsByteSize = - 2;
      	  file.close();
        }
      }
      catch ( Exception e )
      {
      }
    }

    return result;
  }

  public static final DataInputStream openStream(int resourceId)
  {
    DataInputStream result = null;
    String           respath     = null;

    try
    {
      if( resourceId != -1 )
      {
          InputStream stream = null;

          if( ( resourceId & 0x80000000 ) != 0 )
        	  respath = new StringBuffer().append( ( resourceId & 32767 ) ).toString();
          else
          {
        	  respath = new StringBuffer().append( "r" ).append( ( resourceId & 0x7FFFFFFF ) >> 16).toString();
          }

          stream = instance.getClass().getResourceAsStream(respath);
          result = new DataInputStream( stream );

          if ( ( resourceId & 0x80000000 ) == 0 ) {
        	  // Table offsets count from the start of the file, so a fresh stream skips the whole
        	  // distance.
        	  result.skipBytes( offsets[ resourceId & 32767 ] );
          }
      }
    } catch ( Exception e )
    {
    }

    offsetsByteSize = - 2;
    return result;
  }

  public static final Image loadImage(int resID)
  {
    byte [] data = null;
    Image       result = null;

    if( resID != - 1 )
    {
      data = loadBlock( resID );

      try
      {
          // When loadBlock returned null, data.length throws and the method returns null.
          result = Image.createImage( data, 0, data.length );
      }
      catch( Exception e )
      {
      }
    }

    return result;
  }

  public static final int blockLength( int resourceId)
  {
    int result  = 0   ;
    int i      = 0   ;
    int index  = 0   ;

    if ( resourceId != - 1 )
    {
        index = resourceId & 32767;

        if( ( resourceId & 0x80000000 ) != 0 )
        {
            result = ( - offsets[ index ] );
        }
        else
        {
        	// Negative entries are skipped to find the next block's start. Example:
        	// offsets[5]=1000, offsets[6]=-40, offsets[7]=1500 gives a length of 500.
        	i = index + 1;
        	while(offsets[ i ] < 0) i++;

        	if(i < 107 && offsets[ i ] > offsets[ index ]) {
        		result = ( offsets[ i ] - offsets[ index ] );
        	} else {
        		// Without a later, larger start, the block runs to its file's end entry.
        		result = ( offsets[ 107 + ( ( resourceId & 0x7FFFFFFF) >> 16 ) ] - offsets[ index ] );
        	}
        }
    }

    return result;
  }

  public static final void closeStreams()
  {
    try
    {
        if( dataStream != null )
        {
            offsetsByteSize = - 2;
            dataStream.close();
            dataStream = null ;
        }

        if( stringStream != null )
        {
            stringCursor = - 2;
            stringStream.close();
            stringStream = null ;
        }
    }
    catch ( Exception e )
    {
    }
  }

  public static final String[] getLocales()
  {
    Vector  languages = null;
    InputStream in   = null            ;
    int     resid    = 0               ;

    // Names are cached after the first call; files "l0", "l1", and so on are read until one is
    // missing.
    if( localeNames == null)
    {
      languages = new Vector();

      try
      {
    	  if( stringStream != null ) {
    		  stringStream.close();
    		  stringStream = null ;
    	  }

    	  for ( ; ( in = instance.getClass().getResourceAsStream( new StringBuffer().append( "l" ).append( resid ).toString() ) ) != null; resid ++ )
    	  {
    		  stringStream = new DataInputStream(in);

    		  stringStream.skipBytes( 7 );
    		  String language = stringStream.readUTF();
    		  languages.addElement( language );

    		  stringStream.close();
    		  stringStream = null;
    	  }
      }
      catch( IOException e )
      {
      }

      localeNames = new String[ languages.size() ];
      for ( int i = 0 ; i < localeNames.length ; i ++ ) {
    	  localeNames[i] = (String) languages.elementAt( i );
      }

      // stringStream is closed at this point, so the string position is unknown.
      stringCursor = - 2;
    }

    return localeNames;
  }

  public static final int findLocaleIndex()
  {
    InputStream in   = null;
    String localInfo = null;
    String language  = null;
    int    result     = -1;
    int     resid    = 0;

    try
    {
    	// Without the property the result is -1. Each locale's first UTF string is compared by its
    	// first two characters only, and an exception ends the search with the result so far.
    	if( ( localInfo = System.getProperty( "microedition.locale" ) ) != null)
    	{
    		if( stringStream != null ) {
    			stringStream.close();
    			stringStream = null ;
    		}

    		for ( ; ( in = instance.getClass().getResourceAsStream( new StringBuffer().append( "l" ).append( resid ).toString() ) ) != null; resid ++ )
    		{
    			stringStream = new DataInputStream(in);

    			language = stringStream.readUTF();

    			stringStream.close();
    			stringStream = null ;

    			if ( language.substring( 0, 2 ).equals( localInfo.substring( 0, 2 ) ) )
    			{
    				result = resid;
    				break;
    			}
    		}
    	}

    	stringCursor = -2;
    }
    catch ( Exception e )
    {
    }

    return result;
  }

  public static final void selectLocale( int language)
  {
    InputStream file;

    try
    {
        // A missing locale file returns early and keeps the current locale and offsets.
        if( ( file = instance.getClass().getResourceAsStream( new StringBuffer().append( "l" ).append( language ).toString() ) ) == null ) {
        	return;
        }

        if( stringStream != null ) {
        	stringStream.close();
        }
    }
    catch(Exception e) {
    	return;
    }

    stringStream = new DataInputStream( file );
    try
    {
      stringStream.skipBytes( 7 );
      stringStream.readUTF();

      for ( int i = 0 ; i < stringOffsets.length ; i++ )
      {
    	  stringOffsets[ i ] = stringStream.readInt();
      }
    }
    catch( Exception e )
    {
    }

    // The stream now sits after the offset table, not at a string, so the next read reopens the
    // file.
    stringCursor = - 2;
    currentLocale = language;
  }

  private static String replaceFirst(String where, String what, String with)
  {
    int offset = 0;

    if( ( offset = where.indexOf(what) ) >= 0){
      return new StringBuffer().append( where.substring( 0, offset ) ).append( with ).append( where.substring( offset + what.length() ) ).toString();
    }else {
     return where;
    }
  }

  /**
   * Synchronized with getFormattedString because both move the shared string stream and cursor.
   */
  public static final synchronized String getString( int id_StringNr )
  {
    return (getFormattedString( id_StringNr, null ));
  }

  public static final synchronized String getFormattedString( int id_StringNr, String [] values)
  {
    String result = null;

    if( id_StringNr != - 1 )
    {
      try
      {
    	  // Example: at cursor 10, reading id 12 skips offsets[12] - offsets[10] bytes. Reading
    	  // backward, or from an unknown position, reopens the locale file and skips offsets[id]
    	  // from its start.
    	  if( stringCursor != - 2 && id_StringNr >= stringCursor) {
    		  stringStream.skipBytes( stringOffsets[ id_StringNr ] - stringOffsets[ stringCursor ] );
    	  } else
          {
    		  if( stringStream != null ) {
    			  stringStream.close();
    			  stringStream = null ;
    		  }

    		  InputStream sf = instance.getClass().getResourceAsStream(new StringBuffer().append( "l" ).append( currentLocale ).toString() );
    		  stringStream = new DataInputStream(sf);

    		  stringStream.skipBytes( stringOffsets[ id_StringNr ] );
    	  }

    	  result = stringStream.readUTF();

    	  // Id 274 is the last of the 275 strings, so no next string exists after it.
    	  if( id_StringNr < 274) {
    		  stringCursor = id_StringNr + 1;
    	  } else {
    		  stringCursor = -2;
    	  }
    	  if( values != null)
    	  {
    		  // A single value replaces the first "%U". Several values replace the first "%0U",
    		  // "%1U", and so on; {"5","9"} turns "%0U of %1U" into "5 of 9".
    		  if(values.length != 1)
    		  {
    			  for (int j = 0 ; j < values.length; j++) {
    				  result = replaceFirst( result, new StringBuffer().append( "%" ).append( j ).append( "U" ).toString(), values[j]);
                }

    		  } else {
                  result = replaceFirst(result, new StringBuffer().append("%").append("U").toString(), values[0]);
    		  }
    	  }
      }
      catch( Exception e )
      {
      }
    }

    return result;
  }

}
