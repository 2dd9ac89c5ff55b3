import jp.quadevex.imageviewer.ThumbnailWindow;

/**
 * The ThumbnailWindow constructor opens its own frames, so main does nothing further.
 */
public class ImageViewer{

    public static void main( String[] args ){
        new ThumbnailWindow( args );
    }
}
