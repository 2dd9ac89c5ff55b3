/*
 * Tests ThumbnailWindow end to end. setUp writes a temporary folder holding a subfolder with one
 * PNG, two PNGs of different sizes and a text file. Each test builds a window from command-line
 * style paths and then walks its Swing component tree through the BorderLayout helpers (docked,
 * button, grid, bookmarks, thumbnail) to check titles, grid entries, icon sizes, the preview frame
 * and the bookmark list. tearDown disposes every frame so that the next test's preview() lookup
 * finds no frame left over from an earlier test.
 */
package jp.quadevex.imageviewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import junit.framework.TestCase;

/**
 * Runs each job of the viewer through a real ThumbnailWindow, on a folder that setUp writes in a
 * temporary directory. It needs a display (Xvfb on a headless machine).
 */
public class ThumbnailWindowTest extends TestCase {

    private File dir;
    private File sub;

    /**
     * The folder gets four entries (sub, wide.png, small.png, notes.txt), and sub gets one; the
     * grid counts of 5 and 2 in the tests are these plus one parent-folder entry.
     */
    protected void setUp() throws Exception {
        dir = Files.createTempDirectory( "viewer" ).toFile();
        sub = new File( dir, "sub" );
        sub.mkdir();
        image( new File( sub, "inner.png" ), 30, 30 );
        image( new File( dir, "wide.png" ), 400, 200 );
        image( new File( dir, "small.png" ), 20, 10 );
        FileWriter writer = new FileWriter( new File( dir, "notes.txt" ) );
        writer.write( "not an image" );
        writer.close();
    }

    /**
     * Disposing every frame, previews included, keeps preview() from seeing a second visible
     * preview frame in the next test and failing on it.
     */
    protected void tearDown(){
        Frame[] frames = Frame.getFrames();
        for( int i = 0; i < frames.length; i++ ){
            frames[i].dispose();
        }
    }

    public void testEmptyWindow() {
        ThumbnailWindow window = new ThumbnailWindow( new String[ 0 ] );
        assertTrue( window.isVisible() );
        assertEquals( "Image Viewer", window.getTitle() );
        assertEquals( new Dimension( 800, 600 ), window.getSize() );
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is centred, e.g. on a 1920x1080 screen it sits at x 560, y 240.
        assertEquals( ( screen.width - 800 ) / 2, window.getX() );
        assertEquals( ( screen.height - 600 ) / 2, window.getY() );
        assertEquals( 0, grid( window ).length );
        // The south panel docks the bookmark button at WEST and the Open button at EAST.
        assertEquals( "+", button( window, BorderLayout.WEST ).getText() );
        assertEquals( "Open", button( window, BorderLayout.EAST ).getText() );
    }

    public void testFolderThumbnails() {
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ dir.getPath() } );
        assertEquals( "Image Viewer - " + dir, window.getTitle() );
        Component[] grid = grid( window );
        // Five is the parent-folder entry plus the four entries that setUp wrote into dir.
        assertEquals( 5, grid.length );
        // Index 0 points one level up, which is why thumbnail() starts its search at index 1.
        assertEquals( dir.getParentFile(), ( ( ThumbnailImage )grid[0] ).getFile() );
        for( int i = 0; i < grid.length; i++ ){
            ThumbnailImage thumbnail = ( ThumbnailImage )grid[i];
            assertEquals( thumbnail.getFile().getName(), ( ( TitledBorder )thumbnail.getBorder() ).getTitle() );
            assertEquals( thumbnail.getFile().toString(), thumbnail.getToolTipText() );
        }
        // Images are scaled so that the longer side is 96: 400x200 scales by 0.24 to 96x48, while
        // 20x10 already fits and keeps its own size rather than being enlarged.
        assertSize( 96, 48, thumbnail( window, "wide.png" ).getIcon() );
        assertSize( 20, 10, thumbnail( window, "small.png" ).getIcon() );
        // assertSame shows that folders and unsupported files share one icon object per size
        // instead of getting a new one each.
        assertSame( ThumbnailImage.getFolderIcon( 96 ), thumbnail( window, "sub" ).getIcon() );
        assertSame( ThumbnailImage.getNoSupportIcon( 96 ), thumbnail( window, "notes.txt" ).getIcon() );
    }

    public void testPreviewOneImage() throws Exception {
        Dimension screen = screen();
        // The height is the binding side here: with a 1824x1026 limit the image is 3648x3078, it
        // scales by 1026/3078 = 1/3, and it comes out 1216 wide, which is the expression in the
        // assertion below.
        File big = image( new File( dir, "big.png" ), screen.width * 2, screen.height * 3 );
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ big.getPath() } );
        // Given a single image path, the thumbnail window stays hidden and only the preview frame
        // is shown.
        assertFalse( window.isVisible() );
        assertEquals( big.getAbsolutePath(), preview().getTitle() );
        assertSize( screen.width * 2 * screen.height / ( screen.height * 3 ), screen.height, previewIcon() );
        // Closing must release the only window, or the program never ends.
        JFrame preview = preview();
        // WINDOW_CLOSING runs the frame's close operation, and isDisplayable turning false shows
        // that the frame was disposed, not merely hidden.
        preview.dispatchEvent( new WindowEvent( preview, WindowEvent.WINDOW_CLOSING ) );
        assertFalse( preview.isDisplayable() );
    }

    public void testNeitherFileNorFolder() {
        // A path that does not exist leaves the default title and an empty grid, but the window
        // still opens.
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ new File( dir, "missing" ).getPath() } );
        assertTrue( window.isVisible() );
        assertEquals( "Image Viewer", window.getTitle() );
        assertEquals( 0, grid( window ).length );
    }

    public void testSeveralPaths() {
        // With several paths, the grid holds exactly those paths in argument order, with no
        // parent-folder entry.
        File[] paths = { new File( dir, "small.png" ), sub, new File( dir, "wide.png" ) };
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ paths[0].getPath(), paths[1].getPath(), paths[2].getPath() } );
        Component[] grid = grid( window );
        assertEquals( 3, grid.length );
        for( int i = 0; i < paths.length; i++ ){
            assertEquals( paths[i], ( ( ThumbnailImage )grid[i] ).getFile() );
        }
    }

    public void testOpenButton() throws Exception {
        ThumbnailWindow window = new ThumbnailWindow( new String[ 0 ] );
        // Approving sub loads its two entries and sets its title, and the cancel that follows must
        // change neither.
        choose( button( window, BorderLayout.EAST ), sub, true );
        assertEquals( "Image Viewer - " + sub, window.getTitle() );
        assertEquals( 2, grid( window ).length );
        choose( button( window, BorderLayout.EAST ), dir, false );
        assertEquals( "Image Viewer - " + sub, window.getTitle() );
        assertEquals( 2, grid( window ).length );
    }

    public void testBookmarkButton() {
        ThumbnailWindow window = new ThumbnailWindow( new String[ 0 ] );
        // With nothing loaded, the bookmark button docks nothing at WEST, so docked returns null.
        button( window, BorderLayout.WEST ).doClick();
        assertNull( docked( window.getContentPane(), BorderLayout.WEST ) );
        window.add( dir );
        button( window, BorderLayout.WEST ).doClick();
        assertEquals( 1, bookmarks( window ).getModel().getSize() );
        assertEquals( dir.getName(), bookmarks( window ).getModel().getElementAt( 0 ) );
    }

    public void testGoIntoFolder() {
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ dir.getPath() } );
        // Clicking a folder thumbnail opens that folder, and its entry 0 then leads back to dir.
        thumbnail( window, "sub" ).doClick();
        assertEquals( "Image Viewer - " + sub, window.getTitle() );
        Component[] grid = grid( window );
        assertEquals( 2, grid.length );
        assertEquals( new File( sub, "inner.png" ), ( ( ThumbnailImage )grid[1] ).getFile() );
        ( ( ThumbnailImage )grid[0] ).doClick();
        assertEquals( "Image Viewer - " + dir, window.getTitle() );
        assertEquals( 5, grid( window ).length );
    }

    public void testPreviewFromGrid() {
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ dir.getPath() } );
        thumbnail( window, "wide.png" ).doClick();
        JFrame preview = preview();
        assertSize( 400, 200, previewIcon() );
        thumbnail( window, "small.png" ).doClick();
        // A second click reuses the open preview frame and swaps its icon rather than adding a
        // second label or frame.
        assertSame( preview, preview() );
        assertEquals( 1, preview.getContentPane().getComponentCount() );
        assertSize( 20, 10, previewIcon() );
    }

    public void testBookmark() {
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ dir.getPath() } );
        // Bookmarking the same folder twice keeps both entries; duplicates are not merged.
        window.bookmark();
        window.bookmark();
        JList list = bookmarks( window );
        assertEquals( 2, list.getModel().getSize() );
        assertEquals( dir.getName(), list.getModel().getElementAt( 0 ) );
        assertEquals( dir.getName(), list.getModel().getElementAt( 1 ) );
    }

    public void testThumbnailScaling() throws Exception {
        // The tall case mirrors the wide one: 200x400 scales by 96/400 to 48x96.
        assertSize( 48, 96, ThumbnailImage.getIcon( image( new File( dir, "tall.png" ), 200, 400 ), 96 ) );
    }

    public void testPreviewFitting() throws Exception {
        Dimension screen = screen();
        File wideOnly = image( new File( dir, "wideOnly.png" ), screen.width + 100, 10 );
        ThumbnailWindow window = new ThumbnailWindow( new String[]{ wideOnly.getPath() } );
        // Only the width is too large, so it is clamped and the height is scaled with integer
        // division, e.g. a 1824-wide limit gives 10*1824/1924 = 9.
        assertSize( screen.width, 10 * screen.width / ( screen.width + 100 ), previewIcon() );
        window.view( image( new File( dir, "tallOnly.png" ), 10, screen.height + 100 ) );
        assertSize( 10 * screen.height / ( screen.height + 100 ), screen.height, previewIcon() );
        window.view( image( new File( dir, "both.png" ), screen.width * 3, screen.height * 2 ) );
        // Here width needs a scale of 1/3 and height only 1/2, so the smaller factor wins, e.g.
        // 1824x1026 gives 1824x684.
        assertSize( screen.width, screen.height * 2 * screen.width / ( screen.width * 3 ), previewIcon() );
    }

    public void testRowEnd() {
        ThumbnailWindow window = new ThumbnailWindow( new String[ 0 ] );
        // The window starts empty, so the grid has exactly these 14 entries with no parent-folder
        // entry.
        for( int i = 0; i < 14; i++ ){
            window.addFile( sub );
        }
        Component[] grid = grid( window );
        GridBagLayout layout = ( GridBagLayout )grid[0].getParent().getLayout();
        for( int i = 0; i < grid.length; i++ ){
            boolean rowEnd = layout.getConstraints( grid[i] ).gridwidth == GridBagConstraints.REMAINDER;
            // Seven thumbnails fill a row: only indexes 6 and 13 carry REMAINDER, which ends their
            // row in the GridBagLayout.
            assertEquals( "thumbnail " + i, i == 6 || i == 13, rowEnd );
        }
    }

    private static File image( File file, int width, int height ) throws Exception {
        // Writes an all-black RGB PNG of the given size, and the file is returned so that calls
        // can be nested in expressions.
        ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", file );
        return file;
    }

    /**
     * @return 95% of the screen, the most that a preview may take.
     */
    private static Dimension screen(){
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The int cast truncates, e.g. 1920x1080 gives 1824x1026.
        return new Dimension( ( int )( screen.width * 0.95 ), ( int )( screen.height * 0.95 ) );
    }

    private static void assertSize( int width, int height, Icon icon ){
        assertEquals( new Dimension( width, height ), new Dimension( icon.getIconWidth(), icon.getIconHeight() ) );
    }

    private static Component docked( Container container, String place ){
        // This returns null when nothing is docked at that place, and it fails with a
        // ClassCastException if the container does not use BorderLayout.
        return ( ( BorderLayout )container.getLayout() ).getLayoutComponent( place );
    }

    private static JButton button( ThumbnailWindow window, String place ){
        // The buttons sit in a panel docked SOUTH, which itself uses BorderLayout.
        return ( JButton )docked( ( Container )docked( window.getContentPane(), BorderLayout.SOUTH ), place );
    }

    private static JList bookmarks( ThumbnailWindow window ){
        // The bookmark list is the view of the scroll pane docked WEST.
        return ( JList )( ( JScrollPane )docked( window.getContentPane(), BorderLayout.WEST ) ).getViewport().getView();
    }

    private static Component[] grid( ThumbnailWindow window ){
        JScrollPane scrollPane = ( JScrollPane )docked( window.getContentPane(), BorderLayout.CENTER );
        // The grid is the set of components of the panel inside the CENTER scroll pane, in the
        // order they were added.
        return ( ( Container )scrollPane.getViewport().getView() ).getComponents();
    }

    private static ThumbnailImage thumbnail( ThumbnailWindow window, String name ){
        Component[] grid = grid( window );
        // Index 0 is skipped as the parent-folder entry, and a missing name ends in an
        // AssertionError so that it reads as a test failure.
        for( int i = 1; i < grid.length; i++ ){
            if( ( ( ThumbnailImage )grid[i] ).getFile().getName().equals( name ) ){
                return ( ThumbnailImage )grid[i];
            }
        }
        throw new AssertionError( "no thumbnail " + name );
    }

    /**
     * @return the one visible frame that is not a ThumbnailWindow.
     */
    private static JFrame preview(){
        JFrame preview = null;
        Frame[] frames = Frame.getFrames();
        for( int i = 0; i < frames.length; i++ ){
            // Hidden and disposed frames are ignored, so a preview that was closed earlier is
            // never counted.
            if( frames[i] instanceof JFrame && !( frames[i] instanceof ThumbnailWindow ) && frames[i].isVisible() ){
                assertNull( "two preview frames", preview );
                preview = ( JFrame )frames[i];
            }
        }
        assertNotNull( "no preview frame", preview );
        return preview;
    }

    private static Icon previewIcon(){
        // The preview's content pane holds a single JLabel whose icon is the scaled image.
        return ( ( JLabel )preview().getContentPane().getComponent( 0 ) ).getIcon();
    }

    /**
     * Presses the Open button, selects the folder in the chooser that it shows, then approves or
     * cancels, and waits until the button's action has returned.
     */
    private static void choose( JButton open, File folder, boolean approve ) throws Exception {
        // doClick opens a modal chooser that blocks until the chooser closes, so it is queued on
        // the event thread instead of being called here, where it would block the test thread.
        SwingUtilities.invokeLater( () -> open.doClick() );
        JFileChooser chooser = null;
        // This polls every 100 ms for up to 100 tries, about ten seconds. If no dialog shows,
        // chooser stays null and the test fails at the next step.
        for( int tries = 0; chooser == null && tries < 100; tries++ ){
            Thread.sleep( 100 );
            Window[] windows = Window.getWindows();
            for( int i = 0; i < windows.length; i++ ){
                if( windows[i] instanceof JDialog && windows[i].isShowing() ){
                    // This relies on the chooser being the first component of the dialog's content
                    // pane.
                    chooser = ( JFileChooser )( ( JDialog )windows[i] ).getContentPane().getComponent( 0 );
                }
            }
        }
        assertEquals( JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode() );
        // The lambda below needs an effectively final variable, and chooser is reassigned inside
        // the loop.
        JFileChooser shown = chooser;
        // Selection and approve or cancel run on the event thread, and closing the chooser lets
        // the blocked Open action continue.
        SwingUtilities.invokeAndWait( () -> {
            shown.setSelectedFile( folder );
            if( approve ){
                shown.approveSelection();
            } else {
                shown.cancelSelection();
            }
        } );
        // The empty task runs only after everything queued ahead of it, which gives the Open
        // action time to finish before the caller's assertions read the title and grid.
        SwingUtilities.invokeAndWait( () -> {} );
    }
}
