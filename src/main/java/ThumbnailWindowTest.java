import junit.framework.TestCase;

public class ThumbnailWindowTest extends TestCase {

	public void testBookmark() {
		// This test always fails by throwing an Error and never calls bookmark().
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe method bookmark() from the type ThumbnailWindow is not visible\n"
				+ "");
	}

}
