/*
 * Robolectric tests for the library's storage directory picker, its folder browser and its seek
 * bar preference. Each test builds its activities directly, pulls the next one from the shadow's
 * started-activity queue, and passes the browser's result back to the picker by hand through
 * onActivityResult. The temporary folder rule gives the browse test a fresh tree each run, and
 * ShadowStatFs supplies disk sizes for the internal-storage label.
 */
package com.torratec.powerfailuremonitorfree.libs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torratec.powerfailuremonitorfree.libs.SQZActivityStorageDirectoryPicker.*;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.preference.PreferenceScreen;
import android.view.*;
import android.widget.*;
import com.torratec.powerfailuremonitorfree.R;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * setup() drives the activity through create, start and resume, so its views exist when the test
   * reads them.
   */
  private static <T extends Activity> T start(Class<T> c, Intent i) {
    return Robolectric.buildActivity(c, i).setup().get();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Finds the row whose item equals the name and clicks it with a null view; an absent name fails
   * the test, with the name as the message.
   */
  private static void tap(Activity b, String name) {
    ListView lv = b.findViewById(R.id.listViewFolders);
    for (int i = 0; i < lv.getCount(); i++)
      if (name.equals(lv.getItemAtPosition(i))) { lv.performItemClick(null, i, i); return; }
    fail(name);
  }

  @Test public void pickerShowsInternalStorageAndReturnsIt() {
    File dir = Robolectric.buildActivity(Activity.class).get().getExternalFilesDirs(null)[0];
    // Free space is 131072 × 4096 = 536870912 bytes, which the label below shows as 512.0 MB.
    ShadowStatFs.registerStats(dir, 262144, 131072, 131072); // 4096-byte blocks: 1 GB, half free
    SQZActivityStorageDirectoryPicker p = start(SQZActivityStorageDirectoryPicker.class, new Intent().putExtra(INTENT_EXTRA_KEY_INPUT_PATH_SUFFIX, "pfm"));
    assertEquals("Internal storage (512.0 MB/1.0 GB)", text(p, R.id.textViewInternal));
    assertEquals(dir + "/pfm", text(p, R.id.textViewInternalPath));
    assertEquals(View.GONE, p.findViewById(R.id.tableRowExternal).getVisibility());
    p.findViewById(R.id.radioButtonInternal).performClick();
    assertEquals(RESULT_OK, shadowOf(p).getResultCode());
    assertEquals(dir + "/pfm", shadowOf(p).getResultIntent().getStringExtra("output_path"));
  }

  @Test public void customizedBrowsesAndReturnsFolder() throws Exception {
    new File(tmp.getRoot(), "a/c").mkdirs();
    new File(tmp.getRoot(), "a/b").mkdirs();
    new File(tmp.getRoot(), "a/file").createNewFile();
    String root = tmp.getRoot().getPath();
    SQZActivityStorageDirectoryPicker p = start(SQZActivityStorageDirectoryPicker.class, new Intent().putExtra(INTENT_EXTRA_KEY_INPUT_PATH, root));
    p.findViewById(R.id.radioButtonCustomized).performClick();
    SQZActivityFileBrowser b = start(SQZActivityFileBrowser.class, shadowOf(p).getNextStartedActivity());
    tap(b, "a");
    ListView lv = b.findViewById(R.id.listViewFolders);
    // The count and the first three items are joined into one string: three rows, "..", "b" and
    // "c". This expects "b" before "c" although "c" was made first, and expects the plain file
    // "a/file" not to be listed.
    assertEquals("3..bc", "" + lv.getCount() + lv.getItemAtPosition(0) + lv.getItemAtPosition(1) + lv.getItemAtPosition(2));
    tap(b, "b");
    tap(b, "..");
    assertEquals(root + "/a", text(b, R.id.textViewPath));
    b.findViewById(R.id.buttonSelect).performClick();
    // The two activities were built separately, so Robolectric does not deliver the browser's
    // result; the test hands it over with the same request code the picker used.
    p.onActivityResult(REQUEST_PICK_SAVE_FILE_PATH, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
    assertTrue(p.isFinishing());
    assertEquals(root + "/a", shadowOf(p).getResultIntent().getStringExtra("output_path"));
  }

  /** Without external files dirs the picker opens the browser at once. */
  public static class DirectPicker extends SQZActivityStorageDirectoryPicker {
    @Override public File[] getExternalFilesDirs(String type) { return null; }
  }

  @Test public void cancelledDirectBrowserCancelsPicker() {
    DirectPicker p = start(DirectPicker.class, new Intent());
    SQZActivityFileBrowser b = start(SQZActivityFileBrowser.class, shadowOf(p).getNextStartedActivity());
    // The home item stands for leaving the browser without choosing a folder.
    shadowOf(b).clickMenuItem(android.R.id.home);
    assertTrue(b.isFinishing());
    p.onActivityResult(REQUEST_PICK_SAVE_FILE_PATH, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
    assertTrue(p.isFinishing());
    assertEquals(RESULT_CANCELED, shadowOf(p).getResultCode());
  }

  public static class SeekBarFragment extends SQZPreferenceFragment {
    SQZSeekBarPreference pref;
    @Override public void onCreate(Bundle b) {
      super.onCreate(b);
      PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
      pref = new SQZSeekBarPreference(getActivity(), Robolectric.buildAttributeSet().addAttribute(android.R.attr.max, "100").build());
      pref.setKey("level");
      screen.addPreference(pref);
      setPreferenceScreen(screen);
      bindPreferenceSummaryToValueInt(pref);
    }
  }

  @Test public void seekBarDialogOkStoresValueAndSummary() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    SeekBarFragment f = new SeekBarFragment();
    a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
    assertEquals("0", f.pref.getSummary().toString());
    // Position 0 is the only preference on the screen, so this click opens its dialog.
    f.getPreferenceScreen().onItemClick(null, null, 0, 0);
    AlertDialog d = (AlertDialog) f.pref.getDialog();
    assertTrue(d.isShowing());
    // The seek bar is found by child position in the dialog layout, so reordering that layout
    // breaks this line.
    SeekBar s = (SeekBar) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(2);
    assertEquals(100, s.getMax());
    s.setProgress(42);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs any work still queued on the main looper before the stored value and summary are read.
    shadowOf(Looper.getMainLooper()).idle();
    // The default of -1 tells a missing key apart from a stored 0.
    assertEquals(42, a.getSharedPreferences("com.torratec.powerfailuremonitorfree.libs", 0).getInt("level", -1));
    assertEquals("42", f.pref.getSummary().toString());
  }
}
