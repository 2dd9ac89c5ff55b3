/*
 * Builds thumbnail buttons that show an image decoded through ImageIO, a folder picture for
 * directories, and a fallback picture for files that no registered reader handles. The
 * two-argument getIcon picks the case: directories go to the folder image, names ending in a
 * reader format go to the three-argument getIcon, and other files go to the fallback image. The
 * three-argument getIcon decodes the first image in the file, shrinks it toward the requested
 * size, and turns any exception into the fallback icon. FOLDER_ICON and NO_SUPPORT_ICON are
 * static, so all buttons share them.
 */
package jp.quadevex.imageviewer;

import java.awt.Dimension;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ThumbnailButton extends JButton{

    /**
     * Read once when the class loads. The format test is a plain suffix match on the lower-cased
     * file name.
     */
    static String[] READER_FORMAT_NAMES = ImageIO.getReaderFormatNames();
	static final String FOLDER   = "/Users/someuser/Pictures/FolderIcon.png";
    static final String NO_SUPPORT = "/Users/someuser/Pictures/NoSupport.png";
    static ImageIcon FOLDER_ICON = null;
    static ImageIcon NO_SUPPORT_ICON =  null;
	static Dimension dimension = new Dimension();
	File file; 	

    /**
     * i is the target edge length in pixels. The icon is built inside the super call, before the
     * file is stored.
     */
    public ThumbnailButton( File f, int i ){
		super( getIcon( f, i ) );
		this.file = f;
		setToolTipText( f.toString() );
    }

    static ImageIcon getIcon( File file, int i ){
		ImageIcon icon = null;
		if( file.isDirectory() ){
		    if( FOLDER_ICON == null ){
				icon = getIcon( new File( FOLDER ), i );
			} else {
				icon = FOLDER_ICON;
			}
			return icon;
		}
		String filename = file.getName().toLowerCase();
		// Every format is tried with no early exit, so when several format names match the ending,
		// the last match in the list decides the icon.
		for( int j = 0; j < READER_FORMAT_NAMES.length; j++ ){
		    String format = READER_FORMAT_NAMES[j];
			if ( filename.endsWith( format ) ){
				icon = getIcon( file, format, i );
			}
		}
		// The fallback file itself is not loaded again, so a missing fallback ends with no icon.
		if ( icon == null && ! file.equals( new File( NO_SUPPORT ) ) ) {
			if ( NO_SUPPORT_ICON == null ){
				icon = getIcon( new File( NO_SUPPORT ), i );
			} else {
				icon =  NO_SUPPORT_ICON;
			}
		}
		return icon;
    }

    static ImageIcon getIcon( File f, String format, int i ){
	ImageIcon icon = null;
	try( ImageInputStream stream = ImageIO.createImageInputStream( f ) ){
	    Iterator readers = ImageIO.getImageReadersByFormatName( format );
	    ImageReader reader = ( ImageReader )readers.next();
	    // true marks the input as seek-forward-only. The try-with-resources block closes the
	    // stream after the reader is done.
	    reader.setInput( stream, true );    
	    ImageReadParam param = reader.getDefaultReadParam();
	    //subsumpling
	    int n = 0;
	    int width = reader.getWidth( 0 );
	    int height = reader.getHeight( 0 );
	    if( width > height ) {
		n = width;
	    } else {
		n = height;
	    }
	    // The subsampling step is the longer side divided by the target size, and it never drops
	    // below 1. For example, a 1000x600 image at i 96 gives n 1000 and power 10, so the
	    // subsampled read keeps every 10th pixel and produces 100x60.
	    int power = n / i;
	    if( power < 1 ) { power = 1; }

	    // Only readers that support it render at 64x64. Other readers read every power-th pixel.
	    if( param.canSetSourceRenderSize() ){
		param.setSourceRenderSize( new Dimension( 64, 64 ) );
	    } else {
		System.out.println( "Cant change image size: " + f.getName() );
		param.setSourceSubsampling( power, power, 0, 0 );
	    }
	    icon = new ImageIcon( reader.read( 0, param ) );
	    reader.dispose();
	    // This check only logs. The 1000x600 example yields a 100-pixel width, which is over 96
	    // and is printed.
	    if ( ( icon.getIconWidth() > i ) || 
		 ( icon.getIconHeight() > i ) ){
		System.out.println( f.getName() + " " + icon.getIconWidth() + " " + icon.getIconHeight() );
	    }
	}catch( Exception e ){
	    // Any failure, from a missing reader to an unreadable file, yields the shared
	    // NO_SUPPORT_ICON. A failure to load the fallback file itself leaves it null.
	    e.printStackTrace();
	    if( NO_SUPPORT_ICON == null && ! f.equals( new File( NO_SUPPORT ) ) ){
		NO_SUPPORT_ICON = getIcon( new File( NO_SUPPORT ), i );
	    }
	    icon = NO_SUPPORT_ICON;
	}
	return icon;
    }

    public File getFile(){
	return file;
    }

}
