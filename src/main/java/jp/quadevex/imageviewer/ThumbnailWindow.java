package jp.quadevex.imageviewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Main frame: a grid of thumbnails for one directory, with Open and bookmark buttons and a
 * separate, reused full-size preview frame.
 */
public class ThumbnailWindow extends JFrame{

    private static String TITLE = "Image Viewer";
    private static ImageIcon checker = new ImageIcon();
    private File file = null;
    /**
     * Holds the bookmarked names shown in bookmarkList. It stores names only, and duplicates are
     * kept.
     */
    private Vector bookmarks = new Vector(); 
    private JFrame fullview = null;    
    private JScrollPane scrollPane = new JScrollPane();
    private JPanel panel = new JPanel();
    private JPanel buttonPanel = new JPanel( new BorderLayout() );
    private JFileChooser chooser = new JFileChooser();
    private FileDialog dialog = new FileDialog( new Frame() );
    private JList bookmarkList = null;
    private LinkedList list = new LinkedList();

    private int ICON_SIZE = 96;
    private int FRAME_WSIZE = 800;
    /**
     * Number of thumbnails in the current grid row. It returns to 0 when a row ends.
     */
    private int WCOUNT = 0;
    /**
     * Field initializers run in declaration order, so ICON_SIZE must stay declared above these
     * lines.
     */
    private ImageIcon FOLDER_ICON = ThumbnailImage.getFolderIcon( ICON_SIZE );
    private ImageIcon NO_SUPPORT_ICON =  ThumbnailImage.getNoSupportIcon( ICON_SIZE );
   
    private GridBagLayout GRIDBAG = new GridBagLayout();
    private GridBagConstraints CONSTRAINTS = new GridBagConstraints();


    public ThumbnailWindow(){
        init();
    }

    /**
     * No args gives an empty window. One directory shows its thumbnails. One file opens only the
     * preview frame, without the main window. Several paths each become a thumbnail.
     */
    public ThumbnailWindow( String[] args ){
        switch( args.length ){
        case 0:
            init();
            break;
        case 1:
            // The file field must be set before view(), because viewFullImage takes the frame
            // title from it.
            file = new File( args[0]);
            if( file.isDirectory() ){
                init();
                add( file );
            } else if( file.isFile() ){
                view( file );
            } else {
                init();
            }
            break;
        default:
            init();
            file = new File( args[0] );
            addFile( file );
            for( int i = 1; i < args.length; i++ ){
                addFile( new File( args[i] ) );
            }
	    show();
            break;
        }
    }
    
    public void init(){
        setTitle( TITLE );
        chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        panel.setLayout( GRIDBAG );
        scrollPane.getViewport().add( panel );
        JButton openButton = new JButton( "Open" );
        openButton.addActionListener( new OpenAction() );
        JButton bookmarkButton = new JButton( "+" );
        bookmarkButton .addActionListener( new BookmarkAction() );
        buttonPanel.add( bookmarkButton, BorderLayout.WEST );
        buttonPanel.add( openButton, BorderLayout.EAST );        
        getContentPane().add( scrollPane, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        setSize( FRAME_WSIZE, 600 );
        //set at center
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window using the 800x600 size just set.
        setLocation( ( screenSize.width - FRAME_WSIZE ) / 2, 
                     ( screenSize.height - 600) / 2 );
        show();        
    }

    /**
     * Replaces the grid with the parent folder, if any, followed by the directory's entries. A
     * non-directory only changes the title.
     */
    public void add( File file ){
        reset();
        Dimension dimension = scrollPane.getSize();
        // Row length follows the current width of the scroll pane.
        FRAME_WSIZE = ( int )( dimension.getWidth() );

        if ( file.isDirectory() ){
            this.file = file;
            final File parentFile = file.getParentFile();
            if ( parentFile != null ){
                addFile( parentFile );
            }
            File[] files = file.listFiles();            
            // listFiles returns null when the directory cannot be read.
            if ( files != null ){
                for( int i = 0; i < files.length; i++ ){
                    addFile( files[i] );
                    show();
                }
            }
        }
        setTitle( TITLE + " - " + file );
        show();
        // The next call to addFile starts a new row.
        WCOUNT = 0;
    }

    void addFile( final File f ){
        CONSTRAINTS.fill = GridBagConstraints.BOTH;
        // setConstraints stores a copy, so restoring gridwidth ends the row for this cell only.
        int temp = CONSTRAINTS.gridwidth;
        // With width 800 and ICON_SIZE 96, 800/96-3 = 5, so every seventh thumbnail ends its row.
        if( WCOUNT > ( ( FRAME_WSIZE / ICON_SIZE ) - 3 ) ) {
            WCOUNT = 0;
            CONSTRAINTS.gridwidth = GridBagConstraints.REMAINDER; //end row
        } else {
            WCOUNT++;
        }
        final JComponent c = getLabel( f );
        GRIDBAG.setConstraints( c, CONSTRAINTS );
        CONSTRAINTS.gridwidth = temp;
        panel.add( c );
    }
    
    JComponent getLabel( File f ){
        ThumbnailImage label = new ThumbnailImage( f, ICON_SIZE );        
        label.setBorder( BorderFactory.createTitledBorder( f.getName() ) );
        label.addActionListener( new PreviewAction( label ) );
        try{
            label.setHorizontalTextPosition( JLabel.CENTER );
            label.setVerticalTextPosition( JLabel.BOTTOM );            
        }catch( Exception e ){
            e.printStackTrace();
        }        
        return label;
    }

    void open(){
        final int option = chooser.showOpenDialog( null );
        final File file = chooser.getSelectedFile();
        if( option == JFileChooser.APPROVE_OPTION && file != null ){
            add( file );
        }
    }

    /**
     * Removes listeners before clearing the grid, so old thumbnails no longer react. Every child
     * must be a JButton, or the cast throws.
     */
    void reset(){
        Component[] components = panel.getComponents();
        JButton button = null;
        for( int i = 0; i < components.length; i++ ){
            button = ( JButton )components[i];
            ActionListener[] listeners = button.getActionListeners();
            for( int j = 0; j < listeners.length; j++ ){
                button.removeActionListener( listeners[j] );
            }
        }
        panel.removeAll();
        scrollPane.getViewport().add( panel );
    }

    /**
     * Appends the current file's name and does nothing while file is null. The list is created and
     * docked to the west on first use.
     */
    void bookmark(){                        
        if( file != null ) {    
            if( bookmarkList == null ){
                bookmarkList = new JList();
                JScrollPane listPanel = new JScrollPane();
                listPanel.getViewport().add( bookmarkList );
                getContentPane().add( listPanel, BorderLayout.WEST );            
            }
            bookmarks.add( file.getName() );
            bookmarkList.setListData( bookmarks );
            // Lays out the list that may have just been added.
            validate();
        }
    }

    void view( File file ){
        ImageIcon icon = getPreviewImageIcon( file );
        if ( icon != null ) {
            viewFullImage( icon );
        }
    }

    void viewFullImage( ImageIcon icon ){
        // A single preview frame is reused, and its content is replaced for each image.
        if ( fullview == null ){
            fullview = new JFrame();
            // Closing disposes the frame, so the program ends when the preview is its only window.
            fullview.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        }
        fullview.getContentPane().removeAll();
        fullview.getContentPane().add( new JLabel( icon ) );
        fullview.pack();
        // The title comes from the file field, not from the image being previewed.
        fullview.setTitle( file.getAbsolutePath() );
        fullview.show();
    }
    
    private ImageIcon getPreviewImageIcon( File file ){
        Image image = Toolkit.getDefaultToolkit().getImage( file.getAbsolutePath() );

        // The size is known once setImage returns. A failed load gives -1, which takes the
        // unscaled branch.
        checker.setImage( image );
        ImageIcon icon = null;
        final int imageHeight = checker.getIconHeight();
        final int imageWidth = checker.getIconWidth();
        // fit the preview into 95% of the screen
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        final int screenHeight = ( int )( dimension.getHeight() * 0.95 );
        final int screenWidth = ( int )( dimension.getWidth() * 0.95 );

        if ( ( imageHeight > screenHeight ) || 
             ( imageWidth > screenWidth ) ){
            int viewWidth = 0;
            int viewHeight = 0;

            // When only one side overflows, the image is scaled by that side.
            if( ( screenHeight > imageHeight ) && ( screenWidth < imageWidth ) ){
                viewWidth = screenWidth;
                viewHeight = ( imageHeight * screenWidth ) / imageWidth;
            } else if( ( screenHeight < imageHeight ) && ( screenWidth > imageWidth ) ) {
                viewWidth = ( imageWidth * screenHeight ) / imageHeight;
                viewHeight = screenHeight;
            } else if( ( screenWidth * imageHeight ) < ( screenHeight * imageWidth ) ) {
                viewWidth = screenWidth;
                viewHeight = ( imageHeight * screenWidth ) / imageWidth;
            } else {
                viewWidth = ( imageWidth * screenHeight ) / imageHeight;
                viewHeight = screenHeight;
            }
            icon =  new ImageIcon( image.getScaledInstance( viewWidth, viewHeight, Image.SCALE_DEFAULT ) );
            image.flush();
        } else {
            icon = new ImageIcon( image );
        }
        
        return icon;
    }

    private class OpenAction implements ActionListener{
        public void actionPerformed( ActionEvent e ){
            open();
        }
    }

    private class BookmarkAction implements ActionListener{
        public void actionPerformed( ActionEvent e ){
            bookmark();
        }
    }
    
    private class PreviewAction implements ActionListener{
        ThumbnailImage button;
        PreviewAction( ThumbnailImage button ){
            this.button = button;
        }
        public void actionPerformed( ActionEvent e ){
            final File file = button.getFile();
            // A directory replaces the grid. A file opens in the preview frame.
            if ( file.isDirectory() ){
                reset();
                add( file );
            } else {
                view( file );
            }
        }
    }
}
