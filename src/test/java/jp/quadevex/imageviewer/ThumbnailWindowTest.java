package jp.quadevex.imageviewer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.JScrollPane;

import junit.framework.TestCase;

/**
 * Runs the viewer's bookmark job through a real ThumbnailWindow. It needs a display (Xvfb on a
 * headless machine).
 */
public class ThumbnailWindowTest extends TestCase {

    protected void tearDown(){
        Frame[] frames = Frame.getFrames();
        for( int i = 0; i < frames.length; i++ ){
            frames[i].dispose();
        }
    }

    public void testBookmark() throws Exception {
        File dir = Files.createTempDirectory( "viewer" ).toFile();
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ dir.getPath() } );
        window.bookmark();
        window.bookmark();
        BorderLayout layout = ( BorderLayout )window.getContentPane().getLayout();
        JList list = ( JList )( ( JScrollPane )layout.getLayoutComponent( BorderLayout.WEST ) ).getViewport().getView();
        assertEquals( 2, list.getModel().getSize() );
        assertEquals( dir.getName(), list.getModel().getElementAt( 0 ) );
        assertEquals( dir.getName(), list.getModel().getElementAt( 1 ) );
    }
}
