/*
 * Checks the static helpers in Util against controlled platform state: storage state mapped to a
 * numeric code, whether an active network is present, and the text read from a DOM node.
 * Robolectric shadows supply the storage and connectivity state, and a small in-memory XML
 * document supplies the nodes.
 */
package info.telsavo.rasteniya.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void helpersReadPlatformState() throws Exception {
		// The expected codes are 0 when mounted, 1 when mounted read-only and 2 when removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(0, Util.checkStatusSD());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(1, Util.checkStatusSD());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(2, Util.checkStatusSD());

		Context context = RuntimeEnvironment.getApplication();
		// Robolectric starts with an active network, so this is true until the active network info
		// is set to null.
		assertTrue(Util.checkNetwork(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Util.checkNetwork(context));

		// The bytes are encoded as UTF-8 so that the Cyrillic text survives parsing unchanged.
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<a><b>мята</b><c/></a>".getBytes("UTF-8")));
		assertEquals("мята", Util.getStringValue(xml.getElementsByTagName("b").item(0)));
		// An empty element such as <c/> must give an empty string rather than null.
		assertEquals("", Util.getStringValue(xml.getElementsByTagName("c").item(0)));
	}
}
