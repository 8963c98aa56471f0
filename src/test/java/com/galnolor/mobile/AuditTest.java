package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnolor.mobile.datatypes.products_t;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Shelf audits at an account's visit: presence, stock, prices, shelf share, out-of-stock, check-ups, equipment, the scanner. */
@RunWith(RobolectricTestRunner.class)
// Real pictures: JPEG photos and barcode frames.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
public class AuditTest {
	private final Device device = new Device();

	/** The phone's back camera, mounted at 90 degrees. */
	@Before
	public void camera(){
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Logs on and starts a visit to the account as term_route does (changeScreenA). */
	private MainTerminal visit(String account) throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		HashMap<String, String> v = Device.visit(account, "A1".equals(account) ? "RC1" : null, "CH1");
		v.put(TermPlugin.A_COOKIE, "a_test");
		v.put(TermPlugin.A_TYPE_DOCS, "no");
		v.put(TermPlugin.A_TYPE_STRICT, "no");
		v.put(TermPlugin.A_DURATION, null);
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, v);
		return screen;
	}

	/** Taps the plugin's tile and waits for its document screen. */
	private void open(MainTerminal screen, int title, int id) throws Exception {
		Device.click(screen, screen.getString(title));
		device.until(() -> screen.findViewById(id) != null && screen.findViewById(id).isShown());
	}

	/** The product's position in the list. */
	private static int position(ListView l, String prod_id){
		for( int i = 0; i < l.getAdapter().getCount(); i++ ){
			Object o = l.getAdapter().getItem(i);
			if( o instanceof products_t.Data && prod_id.equals(((products_t.Data)o).prod_id) ) return i;
		}
		throw new AssertionError("no row of " + prod_id);
	}

	/** Taps the product's row in the list, as a finger would. */
	private static void tapProduct(MainTerminal screen, int list, String prod_id){
		ListView l = screen.findViewById(list);
		int i = position(l, prod_id);
		l.performItemClick(null, i, i);
		idle();
	}

	/** The embedded dialog on top. */
	private static View dialog(MainTerminal screen){
		return (View)screen.findViewById(R.id.dialogTitle).getParent().getParent();
	}

	private static void type(View root, int id, String text){
		((TextView)root.findViewById(id)).setText(text);
		idle();
	}

	private static void select(View root, int id, int position){
		((Spinner)root.findViewById(id)).setSelection(position);
		idle();
	}

	private static void tap(View v){
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue("enabled", v.isEnabled());
		v.performClick();
		idle();
	}

	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Done, then yes to the question. */
	private static void done(MainTerminal screen){
		tap(screen.findViewById(R.id.done));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
	}


	@Test
	public void presenceSavesFacingStockAndShelfType() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.presence_title, R.id.done);
		// The matrix and agreed-facing KPIs are reached by the rows taken over from the history.
		assertEquals("[100%, 100%]", texts(screen.getWindow().getDecorView(), R.id.percentage, new ArrayList<>()).toString());
		tap(screen.findViewById(R.id.productsTab));
		tapProduct(screen, R.id.productsList, "P3");
		View d = dialog(screen);
		type(d, R.id.facing, "2");
		type(d, R.id.stock, "1");
		select(d, R.id.types, 1);
		assertFalse(d.findViewById(R.id.positiveButton).isEnabled());
		type(d, R.id.stock, "5");
		tap(d.findViewById(R.id.positiveButton));
		done(screen);
		String xml = Device.packet(screen, "presence");
		assertTrue(xml, xml.contains("prod_id=\"P3\"") && xml.contains("facing=\"2\"") && xml.contains("stock=\"5\"") && xml.contains("shelf_type_id=\"SH1\""));
		String[] row = Device.journal(screen, "presence").stream().filter(l -> l.contains(";P3;")).findFirst().get().split(";", -1);
		assertEquals("A1", row[1]);
		assertEquals("2", row[4]);
		assertEquals("5", row[5]);
		assertEquals("SH1", row[6]);
		// Back on the visit's screen the tile marks the audit done; reopened, it holds the saved row.
		assertEquals(screen.getString(R.string.plus), tile(screen, R.string.presence_title));
		open(screen, R.string.presence_title, R.id.documentList);
		ListView rows = screen.findViewById(R.id.documentList);
		assertEquals("[Sunny Orange Juice 1L, Sunny Apple Juice 1L, Aqua Still Water 0.5L, Crispy Chips Paprika 150g]", texts(rows, R.id.descr, new ArrayList<>()).toString());
	}

	@Test
	public void stockSavesTheCountedQuantity() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.stock_title, R.id.done);
		tap(screen.findViewById(R.id.productsTab));
		tapProduct(screen, R.id.productsList, "P3");
		View d = dialog(screen);
		assertFalse(d.findViewById(R.id.positiveButton).isEnabled());
		type(d, R.id.stock, "7");
		tap(d.findViewById(R.id.positiveButton));
		done(screen);
		String xml = Device.packet(screen, "stock");
		assertTrue(xml, xml.contains("prod_id=\"P3\" qty=\"7\""));
		String[] row = Device.journal(screen, "stock").stream().filter(l -> l.contains(";P3;")).findFirst().get().split(";", -1);
		assertEquals("A1", row[1]);
		assertEquals("7", row[4]);
	}

	@Test
	public void checkupStepsAnswersAndItsMatrixKpi() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.checkup_title, R.id.done);
		View kpi = (View)screen.findViewById(R.id.percentage).getParent();
		// Two of the three matrix products were there at the last visit.
		assertEquals("[3, 66.7%]", texts(kpi, R.id.percentage, texts(kpi, R.id.target, new ArrayList<>())).toString());
		assertEquals(66, ((ProgressBar)((View)kpi.getParent()).findViewById(R.id.pgbar1)).getProgress());
		tap(screen.findViewById(R.id.productsTab));
		// A product's dialog opens with yes chosen, which is saved at once. A tap on a product in
		// the list steps its answer: none, yes, shortage.
		ListView products = screen.findViewById(R.id.productsList);
		tap(products.getAdapter().getView(position(products, "P3"), null, products).findViewById(R.id.more));
		tap(Device.find(dialog(screen), screen.getString(R.string.save)));
		tapProduct(screen, R.id.productsList, "P3");
		tapProduct(screen, R.id.productsList, "P2");
		tapProduct(screen, R.id.productsList, "P2");
		assertEquals("[3, 100%]", texts(kpi, R.id.percentage, texts(kpi, R.id.target, new ArrayList<>())).toString());
		assertEquals(100, ((ProgressBar)((View)kpi.getParent()).findViewById(R.id.pgbar1)).getProgress());
		done(screen);
		String xml = Device.packet(screen, "checkup");
		assertTrue(xml, xml.contains("prod_id=\"P3\" exist=\"2\"") && xml.contains("prod_id=\"P2\" exist=\"1\""));
		String[] row = Device.journal(screen, "checkup").stream().filter(l -> l.contains(";P3;")).findFirst().get().split(";", -1);
		assertEquals("A1", row[1]);
		assertEquals("2", row[4]);
	}

	@Test
	public void oosSavesTypeAndNote() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.oos_title, R.id.listView);
		ListView list = screen.findViewById(R.id.listView);
		list.performItemClick(null, 0, 0);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertFalse(((AlertDialog)d).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		View t = Device.find(d.getWindow().getDecorView(), "Low stock");
		while( !t.hasOnClickListeners() ) t = (View)t.getParent();
		t.performClick();
		((TextView)d.findViewById(R.id.note)).setText("Two left");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		done(screen);
		String xml = Device.packet(screen, "oos");
		assertTrue(xml, xml.contains("prod_id=\"P1\"") && xml.contains("oos_type_id=\"OT2\"") && xml.contains("note=\"Two left\""));
		String[] row = Device.journal(screen, "oos").get(1).split(";", -1);
		assertEquals("A1;P1;OT2;Two left", row[1] + ";" + row[3] + ";" + row[4] + ";" + row[5]);
	}

	@Test
	public void shelfSavesSharesPerCategoryAndBrandWithAPhoto() throws Exception {
		MainTerminal screen = visit("A1");
		categories(screen).performItemClick(null, 0, 0);
		idle();
		ViewGroup brands = screen.findViewById(R.id.brands);
		assertFalse(screen.findViewById(R.id.done).isEnabled());
		assertEquals("Sunny", ((TextView)brands.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		type(brands.getChildAt(0), R.id.facing, "6");
		type(brands.getChildAt(0), R.id.assortment, "2");
		View other = (View)Device.find(screen.getWindow().getDecorView(), screen.getString(R.string.shelf_other)).getParent();
		type(other, R.id.facing, "4");
		type(other, R.id.assortment, "1");
		tap(screen.findViewById(R.id.camera0));
		shoot(screen);
		done(screen);
		String xml = Device.packet(screen, "shelf");
		assertTrue(xml, xml.contains("categ_id=\"C1\"") && xml.contains("brand_id=\"B1\"") && xml.contains("blobs=\"1\""));
		String[] row = Device.journal(screen, "shelf").get(1).split(";", -1);
		assertEquals("C1", row[3]);
		assertEquals(0.6, Double.parseDouble(row[4]), 1e-6);
		assertEquals(2 / 3., Double.parseDouble(row[5]), 1e-4);
		// A category checked at this visit opens only on a second tap.
		categories(screen).performItemClick(null, 0, 0);
		assertEquals(String.format(screen.getString(R.string.shelf_repeat), "Beverages"), ShadowToast.getTextOfLatestToast());
		assertNull(screen.findViewById(R.id.brands));
	}

	@Test
	public void withoutDataEachAuditSaysSo() throws Exception {
		MainTerminal screen = visit("A1");
		File sync = Global.getRootDir(screen, Global.SYNC_PATH);
		for( String f : new String[]{"products", "categories", "equipment_types"} ) assertTrue(new File(sync, f).delete());
		int[][] cases = {{R.string.presence_title, R.string.products_empty}, {R.string.stock_title, R.string.products_empty},
			{R.string.checkup_title, R.string.products_empty}, {R.string.price_title0, R.string.price_locked},
			{R.string.oos_title, R.string.oos_empty}, {R.string.shelf_title, R.string.shelf_empty}, {R.string.equipment_title0, R.string.equipment_notice1}};
		for( int[] c : cases ){
			ShadowToast.reset();
			Device.click(screen, screen.getString(c[0]));
			device.until(() -> ShadowToast.getLatestToast() != null);
			assertEquals(screen.getString(c[1]), ShadowToast.getTextOfLatestToast());
			assertNull(screen.findViewById(R.id.done));
		}
	}

	@Test
	public void priceTakesACroppedPhotoForAStrictProduct() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.price_title0, R.id.done);
		tap(screen.findViewById(R.id.productsTab));
		tapProduct(screen, R.id.productsList, "P3");
		shoot(screen);
		View d = dialog(screen);
		assertTrue(d.findViewById(R.id.photoContainer).isShown());
		type(d, R.id.price, "0.85");
		type(d, R.id.promo, "0.95");
		assertFalse(d.findViewById(R.id.positiveButton).isEnabled());
		type(d, R.id.promo, "0.75");
		tap(d.findViewById(R.id.positiveButton));
		done(screen);
		String xml = Device.packet(screen, "price");
		assertTrue(xml, xml.contains("prod_id=\"P3\" price=\"0.85\" promo=\"0.75\""));
		String[] row = Device.journal(screen, "price").stream().filter(l -> l.contains(";P3;")).findFirst().get().split(";", -1);
		assertEquals("A1;0.85;0.75;RC1", row[1] + ";" + row[4] + ";" + row[5] + ";" + row[9]);
		Bitmap photo = BitmapFactory.decodeFile(new File(Global.getRootDir(screen, "/profile/blobs"), row[8]).getPath());
		assertEquals(photo.getWidth(), photo.getHeight());
	}

	@Test
	public void equipmentRegistersAScannedSerialWithAPhoto() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.equipment_title0, R.id.serial_number);
		tap(screen.findViewById(R.id.scanner));
		scan(screen, "SN-100234", BarcodeFormat.CODE_128);
		assertEquals(screen.getString(R.string.equipment_notice2), ShadowToast.getTextOfLatestToast());
		assertTrue(((TextView)screen.findViewById(R.id.scannerLog)).getText().toString().startsWith("!: SN-100234"));
		scan(screen, "SN-300001", BarcodeFormat.CODE_128);
		assertEquals("SN-300001", ((TextView)screen.findViewById(R.id.serial_number)).getText().toString());
		select(screen.findViewById(R.id.serial_number).getRootView(), R.id.types, 1);
		assertFalse(screen.findViewById(R.id.done).isEnabled());
		tap(screen.findViewById(R.id.camera));
		shoot(screen);
		done(screen);
		String xml = Device.packet(screen, "equipment");
		assertTrue(xml, xml.contains("equipment_type_id=\"ET2\"") && xml.contains("serial_number=\"SN-300001\""));
		String[] row = Device.journal(screen, "equipment").get(1).split(";", -1);
		assertEquals("A1;ET2;SN-300001", row[1] + ";" + row[3] + ";" + row[5]);
		assertTrue(new File(Global.getRootDir(screen, "/profile/blobs"), row[8]).isFile());
		assertEquals("1", tile(screen, R.string.equipment_title0));
	}

	@Test
	public void scannedBarcodeFindsItsProduct() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.checkup_title, R.id.done);
		tap(screen.findViewById(R.id.scannerTab));
		scan(screen, "12345670", BarcodeFormat.EAN_8);
		assertEquals("-: 12345670", ((TextView)screen.findViewById(R.id.scannerLog)).getText().toString());
		scan(screen, "4601234567824", BarcodeFormat.EAN_13);
		assertEquals("Aqua Still Water 0.5L", ((TextView)dialog(screen).findViewById(R.id.descr)).getText().toString());
	}

	/**
	 * Once the scanner's preview runs, a tap starts scanning and the camera shows the barcode: a
	 * frame in NV21, the code drawn as the scanner turns the frame in portrait.
	 */
	private void scan(MainTerminal screen, String code, BarcodeFormat format) throws Exception {
		device.until(() -> screen.findViewById(R.id.scannerLayout).isShown());
		tap(screen.findViewById(R.id.scannerLayout));
		Camera camera = ReflectionHelpers.getField(screen.findViewById(R.id.barcodeScanner), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		boolean portrait = screen.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		BitMatrix m = new MultiFormatWriter().encode(code, format, portrait ? h : w, portrait ? w : h);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte)128);
		for( int y = 0; y < h; y++ )
			for( int x = 0; x < w; x++ )
				frame[y * w + x] = (portrait ? m.get(h - 1 - y, x) : m.get(x, y)) ? 0 : (byte)255;
		shadowOf(camera).invokePreviewCallback(frame);
		idle();
	}

	/** The count or mark a plugin's tile shows beside its title. */
	private static String tile(MainTerminal screen, int title){
		return ((TextView)((View)Device.find(screen.getWindow().getDecorView(), screen.getString(title)).getParent()).findViewById(R.id.text2)).getText().toString();
	}

	/** Taps the shelf tile and waits for its dialog of categories. */
	private ListView categories(MainTerminal screen) throws Exception {
		ShadowDialog.reset();
		Device.click(screen, screen.getString(R.string.shelf_title));
		device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null);
		return ShadowDialog.getLatestDialog().findViewById(R.id.listView);
	}

	/** The texts of the shown views with this id. */
	private static List<String> texts(View v, int id, List<String> found){
		if( v.getId() == id && v.isShown() ) found.add(((TextView)v).getText().toString());
		if( v instanceof ViewGroup )
			for( int i = 0; i < ((ViewGroup)v).getChildCount(); i++ ) texts(((ViewGroup)v).getChildAt(i), id, found);
		return found;
	}

	/** The camera delivers a picture to the preview the host shows. */
	private void shoot(MainTerminal screen) throws Exception {
		CameraPreview[] p = new CameraPreview[1];
		device.until(() -> (p[0] = preview(screen.getWindow().getDecorView())) != null && ReflectionHelpers.getField(p[0], "cameraInstance") != null);
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		p[0].onPictureTaken(jpeg.toByteArray(), ReflectionHelpers.getField(p[0], "cameraInstance"));
		idle();
	}

	private static CameraPreview preview(View v){
		if( v instanceof CameraPreview ) return (CameraPreview)v;
		if( v instanceof ViewGroup )
			for( int i = 0; i < ((ViewGroup)v).getChildCount(); i++ ){
				CameraPreview p = preview(((ViewGroup)v).getChildAt(i));
				if( p != null ) return p;
			}
		return null;
	}
}
