/*
 * Robolectric tests for the img screen, run against a backend rule. SeventhFileNamed seeds seven
 * server files that share one small JPEG body, and only the seventh carries the name under test.
 * Each test then builds the screen and checks what it wrote into DCIM/App and what it showed. The
 * three cases are a good image, bytes that do not decode, and a name that climbs out of the
 * folder.
 */
package ui;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ImageView;

import com.elevenminds.protech.R;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;


@RunWith(RobolectricTestRunner.class)
public class ImgTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(true);

    /** Registers files 1 to 7 on the server, each a small JPEG; the screen downloads file "7". */
    private void SeventhFileNamed(String name) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO encodes a blank 8×8 RGB image, so the body is a real JPEG that the screen can
        // decode and show.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        List<Integer> bytes = new ArrayList<>();
        // Each byte is widened to an Integer for _SetBytes, keeping its sign: a byte 0xFF becomes
        // -1, not 255.
        for (byte b : jpeg.toByteArray()) bytes.add((int) b);
        // The second test overwrites file 7 by number, so the file named here must be the seventh
        // one registered.
        for (int i = 1; i <= 7; i++) {
            Map<String, Object> details = new HashMap<>();
            details.put("Nombre", i == 7 ? name : "otro" + i + ".jpg");
            details.put("idEmpresa", "3");
            backend.server._SetBytes(backend.server._NewFile(details), bytes);
        }
    }

    private static File Folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "App");
    }

    @Test
    public void downloadsFileSevenIntoTheAppFolderAndShowsIt() throws Exception {
        SeventhFileNamed("foto7.jpg");
        img screen = Robolectric.buildActivity(img.class).setup().get();
        ImageView view = screen.findViewById(R.id.imageView);
        // Waiting on the drawable makes the file check below run only after the image has reached
        // the view.
        AppHost.Await(() -> view.getDrawable() != null);
        assertTrue(new File(Folder(), "foto7.jpg").length() > 0);
    }

    @Test
    public void bytesThatAreNoImageAreToldAndNotWritten() throws Exception {
        SeventhFileNamed("roto.jpg");
        // Three bytes that are not a JPEG replace file 7's body, so decoding must fail.
        backend.server._SetBytes(7, Arrays.asList(1, 2, 3));
        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Robolectric.buildActivity(img.class).setup();
        AppHost.Await(() -> "Imagen No Disponible".equals(ShadowToast.getTextOfLatestToast()));
        // No file may exist under the seventh name, so bytes that do not decode are never written
        // to disk.
        assertFalse(new File(Folder(), "roto.jpg").exists());
    }

    @Test
    public void refusesANameThatLeavesTheFolder() throws Exception {
        SeventhFileNamed("../fuera.jpg");
        img screen = Robolectric.buildActivity(img.class).setup().get();
        // The wait on picfile gives the screen time to act before the checks below look for any
        // file or drawable.
        AppHost.Await(() -> screen.picfile != null);
        // The name '../fuera.jpg' under DCIM/App would resolve to DCIM/fuera.jpg, which is the
        // parent folder checked here.
        assertFalse(new File(Folder().getParentFile(), "fuera.jpg").exists());
        assertNull(((ImageView) screen.findViewById(R.id.imageView)).getDrawable());
    }
}
