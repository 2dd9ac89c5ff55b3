package jp.quadevex.imageviewer;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button whose icon is the file's image scaled to fit an iconsize square. Directories get a folder
 * icon, and unreadable images get a fallback icon.
 */
public class ThumbnailImage extends JButton{

    private File file;

    private static final String FOLDER   = "jp/quadevex/imageviewer/resource/FolderIcon.png";
    private static final String NO_SUPPORT = "jp/quadevex/imageviewer/resource/NoSupport.png";
    private static ImageIcon FOLDER_ICON = null;
    private static ImageIcon NO_SUPPORT_ICON =  null;

    /**
     * Shared ImageIcon used only to measure images. setImage waits for loading, so the size is
     * known right after the call.
     */
    static ImageIcon checker = new ImageIcon();

    ThumbnailImage( File file, int iconsize ){
        super( getIcon( file, iconsize ) );
        this.file = file;
        setToolTipText( file.toString() );
        // Once loaded, the shared icons stay cached, so the iconsize of the first load is kept for
        // all later calls.
        FOLDER_ICON = getFolderIcon( iconsize );
        NO_SUPPORT_ICON = getNoSupportIcon( iconsize );
    }

    
    static ImageIcon getFolderIcon( int iconsize ){
        if( FOLDER_ICON == null ){
            // The image is looked up on the classpath through the context class loader.
            FOLDER_ICON = getIcon( Thread.currentThread().getContextClassLoader().getResource( FOLDER ), iconsize );
        }
        return FOLDER_ICON;
    }
        
    static ImageIcon getNoSupportIcon( int iconsize ){
        if( NO_SUPPORT_ICON == null ){
            NO_SUPPORT_ICON = getIcon( Thread.currentThread().getContextClassLoader().getResource( NO_SUPPORT ), iconsize );
        }
        return NO_SUPPORT_ICON;
    }            
    
    
    static ImageIcon getIcon( URL url, int iconsize ){
        Image image = Toolkit.getDefaultToolkit().getImage( url );
        return getIcon( image, iconsize );
    }
    
    static ImageIcon getIcon( File file, int iconsize ){
        if( file.isDirectory() ){
            return getFolderIcon( iconsize );
        }
        Image image = Toolkit.getDefaultToolkit().getImage( file.getAbsolutePath() );
        return getIcon( image, iconsize );
    }

    
    static ImageIcon getIcon( Image image, int iconsize ){
        checker.setImage( image );
        ImageIcon icon = null;
        // A negative height means the image could not be loaded.
        if( checker.getIconHeight() < 0 ){
            // image can't read.
            icon = getNoSupportIcon( iconsize );
        } else {
            int height = checker.getIconHeight();
            int width = checker.getIconWidth();
            if( ( height > iconsize ) || ( width > iconsize ) ){
                int iconWidth = 0;
                int iconHeight = 0;
                // Fits the longer side to iconsize and keeps the aspect ratio. For example, 400x200
                // with iconsize=96 gives 96x48.
                if( height < width ){
                    iconWidth = iconsize;
                    iconHeight = ( height * iconsize ) / width;
                } else {
                    iconWidth = ( width * iconsize ) / height;
                    iconHeight = iconsize;
                }
                icon = new ImageIcon( image.getScaledInstance( iconWidth, iconHeight, Image.SCALE_DEFAULT ) );
            } else {
                icon = new ImageIcon( image );
            }
        }
        // Frees the source image's cached pixel data. It is rebuilt if drawn again.
        image.flush();
        return icon;
    }

    /**
     * @return File of the object.
     */
    public File getFile(){
        return file;
    }

}
