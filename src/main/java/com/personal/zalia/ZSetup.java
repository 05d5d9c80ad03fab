/*
 * Runs a one-time installer screen. The user picks a zip through the system document picker, and a
 * background thread passes that stream, a patch read from the app's assets and a version string to
 * ZBuild, then writes the version into a stamp file once the build returns normally. If the output
 * zip and kept file already exist and the asset patch loads, it runs ZBuild.update on them
 * instead, without asking for input. The busy flag links the worker thread to the UI: while it is
 * set, new picks, Back and process exit are blocked. The nested PixelText and PixelBar views draw
 * all text and the progress meter from a built-in bitmap font.
 */
package com.personal.zalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ZSetup extends Activity {
    static final String ITCH = "https://zorbit.example/game";
    /**
     * C_SEL marks pressed or focused buttons and filled meter blocks; C_DIM marks disabled buttons
     * and the blinking tip block.
     */
    static final int C_BG = 0xFF000000, C_TEXT = Color.rgb(252, 252, 252), C_DIM = Color.rgb(116, 116, 116),
            C_SEL = Color.rgb(252, 152, 56), C_TITLE = Color.rgb(216, 40, 0);
    /**
     * 450 MiB, 471859200 bytes, compared with the usable space of the files directory before the
     * picker opens.
     */
    static final long NEED = 450L * 1024 * 1024;
    /**
     * Request code that onActivityResult matches to recognise the picker's answer.
     */
    static final int PICK = 71;

    PixelText status, pick, link, exit;
    PixelBar bar;
    LinearLayout buttons;
    /**
     * Set in work before the thread starts and cleared on failure or in done; onActivityResult,
     * onBackPressed and onDestroy all check it.
     */
    boolean busy;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Used only by the update path below; the pick path takes its version from the patch
        // through ZBuild.patchVersion.
        String exactVersion = ZData.wantVersion(this);
        byte[] embedded = null;
        // A failed asset read leaves embedded null, which rules out the update path; the pick path
        // rereads the asset and reports its own error.
        try { embedded = readAll(getAssets().open("z2e/patch.bin")); }
        catch (Exception ignored) {}
        // Built before any branch, because say, working and done all touch status, bar and the
        // buttons.
        buildUi();
        if (ZData.ready(this)) { done(); return; }
        // Both outputs of an earlier build are present but not ready, so the data is rebuilt in
        // place from the embedded patch.
        if (ZData.zip(this).exists() && ZData.kept(this).exists() && embedded != null) {
            say("Updating the game data for this version. This is only needed once and can take a few minutes.");
            work(null, embedded, exactVersion);
            return;
        }
        say("This app needs your own copy of Zelda II Enhanced (ZALiA) version 1.7.12 for Windows.\n\n"
                + "1. Download the free zip from Zorbit's page (the button below opens it).\n"
                + "2. Come back here and choose that zip. You do not need to unzip it.\n\n"
                + "The game is then set up on this device. That takes a few minutes and is only needed once.");
    }

    // appearance -------------------------------------------------------
    GradientDrawable frame() {
        // Used for two nested panels, which together give a double white border.
        GradientDrawable g = new GradientDrawable();
        g.setColor(C_BG);
        g.setStroke(dp(3), C_TEXT);
        return g;
    }

    void buildUi() {
        // Setup can run for minutes, so the screen is kept on to stop the device sleeping during
        // it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(C_BG);
        int pad = dp(14);
        screen.setPadding(pad, pad, pad, pad);

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackground(frame());
        outer.setPadding(dp(7), dp(7), dp(7), dp(7));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(frame());
        panel.setPadding(dp(22), dp(16), dp(22), dp(16));
        outer.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.addView(outer, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        PixelText title = new PixelText(this, dp(4), C_TITLE, true, false);
        title.setText("- Z2E PLUS -");
        panel.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        status = new PixelText(this, dp(2), C_TEXT, false, false);
        status.setPadding(0, dp(14), 0, dp(14));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view all leftover height, so the bar and
        // buttons stay at the bottom.
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        bar = new PixelBar(this, dp(2));
        bar.setVisibility(View.GONE);
        panel.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));

        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        pick = button(buttons, "CHOOSE THE ZALIA ZIP");
        link = button(buttons, "OPEN ZORBIT'S PAGE");
        exit = button(buttons, "EXIT");
        panel.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(screen);

        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { choose(); }});
        link.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no activity to handle the view intent, startActivity throws, and the
                // address is shown instead.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ITCH))); }
                catch (Exception e) { say("No browser found. The address is " + ITCH); }
            }});
        exit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); }});
    }

    PixelText button(LinearLayout row, String label) {
        PixelText b = new PixelText(this, dp(2), C_TEXT, true, true);
        b.setText(label);
        b.setPadding(dp(14), dp(10), dp(14), dp(10));
        b.setMinimumHeight(dp(64));
        // Zero width with weight 1 makes the three buttons share the row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(64), 1);
        lp.setMargins(dp(8), 0, dp(8), 0);
        row.addView(b, lp);
        return b;
    }

    int dp(int value) {
        // Rounds to the nearest pixel: 14 at density 2.625 is 36.75, plus 0.5 gives 37.25,
        // truncated to 37.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    void say(final String text) {
        // Posted to the UI thread because the worker thread calls this; it does nothing while
        // status is not yet created.
        runOnUiThread(new Runnable() { public void run() { if (status != null) status.setText(text); }});
    }
    void working(final boolean on) {
        runOnUiThread(new Runnable() { public void run() {
            // Resets the meter when it is shown, so a value left by a failed run is not displayed.
            if (on) bar.set(0);
            bar.setVisibility(on ? View.VISIBLE : View.GONE);
            // Hiding the buttons during work removes any way to start a second pick or exit
            // mid-build.
            buttons.setVisibility(on ? View.GONE : View.VISIBLE);
        }});
    }

    // workflow ---------------------------------------------------------
    void choose() {
        if (getFilesDir().getUsableSpace() < NEED) {
            say("Not enough free space. The game needs about 450 MB on this device.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // ACTION_OPEN_DOCUMENT is tried first; if it throws, the return is skipped and
        // ACTION_GET_CONTENT is tried.
        try { startActivityForResult(intent, PICK); return; } catch (Exception ignored) {}
        try {
            Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
            fallback.addCategory(Intent.CATEGORY_OPENABLE);
            fallback.setType("*/*");
            startActivityForResult(fallback, PICK);
        } catch (Exception e) { say("No file picker was found on this device."); }
    }

    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Cancelled picks, empty results and results that arrive while a build runs are all
        // ignored.
        if (request == PICK && result == RESULT_OK && intent != null
                && intent.getData() != null && !busy) {
            try {
                byte[] patch = readAll(getAssets().open("z2e/patch.bin"));
                work(intent.getData(), patch, ZBuild.patchVersion(patch));
            } catch (Exception e) { say("This app is missing its patch file: " + e); }
        }
    }

    void work(final Uri source, final byte[] patch, final String exactVersion) {
        // Set on the UI thread before the thread starts, so a result arriving right after is
        // rejected.
        busy = true;
        working(true);
        new Thread(new Runnable() {
            public void run() {
                final String prefix = (source == null
                        ? "Updating the game data for this version."
                        : "Setting up the game.")
                        + " This is only needed once and can take a few minutes. Please keep this screen open.\n\n";
                ZBuild.Log log = new ZBuild.Log() {
                    String last = "";
                    // Only a line that differs from the previous one is posted, so repeated log
                    // lines cause no UI updates.
                    public void log(String line) { if (!line.equals(last)) { last = line; say(prefix + line); } }
                    public void progress(final int permille) {
                        // The meter clamps the value to 0..1000, so out-of-range progress is
                        // harmless.
                        runOnUiThread(new Runnable() { public void run() { bar.set(permille); }});
                    }
                };
                try {
                    // The stamp is removed first and rewritten only after success, so a failed or
                    // interrupted run leaves no stamp.
                    ZData.verFile(ZSetup.this).delete();
                    // The same zip path is passed as both the first and the fourth argument.
                    if (source == null) ZBuild.update(ZData.zip(ZSetup.this), ZData.kept(ZSetup.this), patch,
                            ZData.zip(ZSetup.this), ZOgg.load(), log);
                    else {
                        InputStream input = getContentResolver().openInputStream(source);
                        // The finally block closes the picked stream even when the build throws.
                        try { ZBuild.build(input, patch, ZData.zip(ZSetup.this),
                                ZData.kept(ZSetup.this), ZOgg.load(), log); }
                        finally { input.close(); }
                    }
                    // Reached only when build or update returned without throwing; exactVersion is
                    // stored as UTF-8 bytes.
                    FileOutputStream stamp = new FileOutputStream(ZData.verFile(ZSetup.this));
                    try { stamp.write(exactVersion.getBytes("UTF-8")); } finally { stamp.close(); }
                    done();
                } catch (ZBuild.UserError e) {
                    say(e.getMessage());
                    busy = false;
                    working(false);
                } catch (Throwable fault) {
                    say("Setting up the game failed:\n" + fault +
                            "\n\nPlease choose the ZALiA 1.7.12 zip again.");
                    busy = false;
                    working(false);
                }
            }
        }).start();
    }

    String readVer() {
        // Returns null on any failure, including a missing stamp file.
        try { return new String(readAll(new FileInputStream(ZData.verFile(this))), "UTF-8"); }
        catch (Exception e) { return null; }
    }
    static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] block = new byte[65536];
        int count;
        try { while ((count = input.read(block)) > 0) bytes.write(block, 0, count); }
        finally { input.close(); }
        return bytes.toByteArray();
    }
    void done() {
        runOnUiThread(new Runnable() { public void run() {
            // busy is cleared on the UI thread; pick and link are hidden, so only the close button
            // stays.
            busy = false;
            bar.setVisibility(View.GONE);
            buttons.setVisibility(View.VISIBLE);
            pick.setVisibility(View.GONE);
            link.setVisibility(View.GONE);
            exit.setText("CLOSE INSTALLER");
            exit.setEnabled(true);
            status.setText("INSTALL COMPLETE.\n\nPLEASE CLOSE THE APP AND RESTART TO PLAY.");
        }});
    }

    void close() {
        // finishAndRemoveTask is missing on older platforms, and the NoSuchMethodError that
        // follows is a Throwable, so plain finish runs instead.
        try { finishAndRemoveTask(); } catch (Throwable ignored) { finish(); }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Ends the process only when the activity is really finishing and no build runs, so the
        // next launch starts in a new process.
        if (isFinishing() && !busy) Runtime.getRuntime().exit(0);
    }

    public void onBackPressed() {
        // Back is ignored while a build runs.
        if (!busy) super.onBackPressed();
    }

    // bold pixel lettering ---------------------------------------------
    static class PixelText extends View {
        /**
         * Indexed by character code; characters without a glyph stay null and are skipped when
         * drawing.
         */
        static final int[][] FONT = new int[128][];
        /**
         * Both are in dots: ADV is the horizontal step per character and LINE the vertical step
         * per text line.
         */
        static final int ADV = 7, LINE = 10;
        // each glyph: its character followed by seven rows of five bits, two hex digits per row
        static final String GLYPHS = "A0E11111F111111B1E11111E11111EC0E11101010110ED1E11111111111EE1F10101E10101FF1F10101E101010G0E11101711110FH1111111F111111I0E04040404040EJ0702020202120CK11121418141211L1010101010101FM111B1515111111N11191513111111O0E11111111110EP1E11111E101010Q0E11111115120DR1E11111E141211S0F10100E01011ET1F040404040404U1111111111110EV11111111110A04W11111115151B11X11110A040A1111Y11110A04040404Z1F01020408101F00E11131519110E1040C040404040E20E11010204081F31E01010E01011E402060A121F020251F101E0101110E60608101E11110E71F01020408080880E11110E11110E90E11110F01020C.00000000000C0C,000000000C0408'04040800000000-0000001F000000:000C0C000C0C00!04040404040004?0E110102040004/01010204081010(02040808080402)08040202020408%191A0204080B13>08040201020408<02040810080402+0004041F040400=00001F001F0000_0000000000001F\"0A0A0000000000$040F140E051E04[0E08080808080E]0E02020202020E#0A0A1F0A1F0A0A*00150E1F0E1500@0E11171517100E;000C0C000C0408";
        static {
            // Each entry is 15 characters, one key plus fourteen hex digits; the bound stops at
            // character 900, so at most 60 entries are read.
            for (int start = 0; start + 15 <= 900; start += 15) {
                int[] rows = new int[7];
                // Row r of an entry sits at offset start + 1 + 2r, and each two-digit hex pair is
                // parsed into that row's bit mask.
                for (int r = 0; r < 7; r++) rows[r] = Integer.parseInt(GLYPHS.substring(start + 1 + r * 2, start + 3 + r * 2), 16);
                FONT[GLYPHS.charAt(start)] = rows;
            }
        }
        final Paint p = new Paint();
        String text = "";
        int dot, color;
        boolean center, button;
        ArrayList<String> lines = new ArrayList<String>();

        PixelText(Context c, int scale, int color, boolean center, boolean button) {
            super(c);
            // Clamped to at least one pixel per dot, so a zero or negative scale still draws.
            dot = Math.max(1, scale);
            this.color = color;
            this.center = center;
            this.button = button;
            if (button) { setClickable(true); setFocusable(true); }
        }
        void setText(String value) {
            // Uppercased with Locale.US so letters match the font's keys whatever the device
            // locale; null becomes empty text.
            text = value == null ? "" : value.toUpperCase(Locale.US);
            // A new text can change the line count and so the height, which needs a new layout as
            // well as a redraw.
            requestLayout();
            invalidate();
        }
        void wrap(int width, int scale) {
            lines.clear();
            // Characters per line, never below 4: width 700 at scale 5 gives 700 / 35 = 20.
            int capacity = Math.max(4, width / (ADV * scale));
            // The -1 limit keeps trailing empty parts, so a text ending in newlines still yields
            // its blank lines.
            for (String part : text.split("\n", -1)) {
                String line = "";
                for (String word : part.split(" ")) {
                    // A word longer than a line is cut into capacity-sized pieces after flushing
                    // the current line: with capacity 4, ABCDEFGHIJ gives ABCD and EFGH, and IJ
                    // goes on as a word.
                    while (word.length() > capacity) {
                        if (line.length() > 0) { lines.add(line); line = ""; }
                        lines.add(word.substring(0, capacity));
                        word = word.substring(capacity);
                    }
                    // A word joins the current line only if line, one space and word fit within
                    // capacity.
                    if (line.length() == 0) line = word;
                    else if (line.length() + 1 + word.length() <= capacity) line += " " + word;
                    else { lines.add(line); line = word; }
                }
                // Each paragraph adds its last line even when empty, which keeps blank lines
                // between paragraphs.
                lines.add(line);
            }
        }
        protected void onMeasure(int widthSpec, int heightSpec) {
            int padW = getPaddingLeft() + getPaddingRight();
            int padH = getPaddingTop() + getPaddingBottom();
            int mode = MeasureSpec.getMode(widthSpec);
            int width = MeasureSpec.getSize(widthSpec);
            int longest = 0;
            // Natural width is the longest paragraph laid out on one line.
            for (String part : text.split("\n", -1)) longest = Math.max(longest, part.length() * ADV * dot);
            // AT_MOST takes the smaller of the limit and the natural width, UNSPECIFIED takes the
            // natural width, and EXACTLY keeps the given size.
            if (mode == MeasureSpec.AT_MOST) width = Math.min(width, longest + padW);
            else if (mode != MeasureSpec.EXACTLY) width = longest + padW;
            wrap(Math.max(1, width - padW), dot);
            int height = lines.size() * LINE * dot + padH;
            // An exact height, such as the 64dp buttons, overrides the height computed from the
            // wrapped lines.
            if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
        }
        /**
         * Redraws when the pressed or focused state changes, so the button colour follows it.
         */
        protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }
        protected void onDraw(Canvas canvas) {
            int draw = color;
            // Disabled wins over pressed or focused, which wins over the normal colour.
            if (button) draw = !isEnabled() ? C_DIM : (isPressed() || isFocused()) ? C_SEL : color;
            p.setColor(draw);
            int width = getWidth(), height = getHeight(), scale = dot;
            if (button)
                for (int t = 0; t < 2; t++) {
                    int inset = t * 2 * scale;
                    canvas.drawRect(inset, inset, width - inset, inset + scale, p);
                    canvas.drawRect(inset, height - inset - scale, width - inset, height - inset, p);
                    canvas.drawRect(inset, inset, inset + scale, height - inset, p);
                    canvas.drawRect(width - inset - scale, inset, width - inset, height - inset, p);
                }
            int usable = width - getPaddingLeft() - getPaddingRight();
            if (button) {
                int usableH = height - getPaddingTop() - getPaddingBottom();
                // Shrinks the scale one step at a time until the wrapped label fits both
                // dimensions, stopping at 1; lines is left holding the wrap at the chosen scale.
                while (scale >= 1) {
                    wrap(usable, scale);
                    int needW = 0;
                    for (String line : lines) needW = Math.max(needW, line.length() * ADV * scale);
                    // Width is checked too because wrap's four-character minimum can still give
                    // lines wider than the usable space.
                    if (scale == 1 || (needW <= usable && lines.size() * LINE * scale <= usableH)) break;
                    scale--;
                }
            } else wrap(usable, scale);
            int blockH = lines.size() * LINE * scale;
            // Buttons center the text block vertically, shifted down one dot; other text starts at
            // the top padding.
            int y = button ? (height - blockH) / 2 + scale : getPaddingTop();
            for (String line : lines) {
                int x = getPaddingLeft();
                // Each line is centered in the usable width but never starts left of the padding.
                if (center) x += Math.max(0, (usable - line.length() * ADV * scale) / 2);
                line(canvas, p, line, x, y, scale);
                y += LINE * scale;
            }
        }
        static void line(Canvas c, Paint p, String s, int x, int y, int scale) {
            for (int n = 0; n < s.length(); n++, x += ADV * scale) {
                char ch = s.charAt(n);
                // Characters above 127 or with no glyph still advance x, so they leave a blank
                // gap.
                int[] rows = ch < 128 ? FONT[ch] : null;
                if (rows == null) continue;
                // Column 0 tests bit 16, the highest of five; each lit bit is filled two dots
                // wide, so neighbouring dots overlap into bold strokes.
                for (int r = 0; r < 7; r++) for (int col = 0; col < 5; col++)
                    if ((rows[r] & (16 >> col)) != 0)
                        c.drawRect(x + col * scale, y + r * scale, x + (col + 2) * scale, y + (r + 1) * scale, p);
            }
        }
    }

    // block progress meter ---------------------------------------------
    static class PixelBar extends View {
        /**
         * Twenty-five blocks; the tip toggles every 350 ms.
         */
        static final int BLOCKS = 25, BLINK = 350;
        final Paint p = new Paint();
        final int dot;
        int permille;

        PixelBar(Context c, int scale) {
            super(c);
            dot = Math.max(1, scale);
        }
        void set(int value) {
            // Clamped to 0..1000; the content description shows whole percent, so 537 gives 53%.
            permille = Math.max(0, Math.min(1000, value));
            setContentDescription((permille / 10) + "%");
            invalidate();
        }
        protected void onDraw(Canvas c) {
            String label = (permille / 10) + "%";
            // Room for four characters plus two dots on the label.
            int labelW = PixelText.ADV * dot * 4 + 2 * dot;
            int frameH = Math.min(getHeight(), 14 * dot);
            int y0 = (getHeight() - frameH) / 2;
            int frameW = getWidth() - labelW - 6 * dot;
            // Each block step is at least two dots: width 1000 with dot 5 gives labelW 150, frameW
            // 820, step 32, barW 825 and x0 12.
            int step = Math.max(2 * dot, frameW / BLOCKS);
            int barW = step * BLOCKS + 5 * dot;
            int x0 = Math.max(0, (getWidth() - labelW - barW) / 2);
            p.setColor(C_TEXT);
            c.drawRect(x0, y0, x0 + barW, y0 + dot, p);
            c.drawRect(x0, y0 + frameH - dot, x0 + barW, y0 + frameH, p);
            c.drawRect(x0, y0, x0 + dot, y0 + frameH, p);
            c.drawRect(x0 + barW - dot, y0, x0 + barW, y0 + frameH, p);
            // 537 * 25 / 1000 is 13, so blocks 0 to 12 are solid and block 13 is the blinking tip;
            // at 1000 all 25 are solid with no tip.
            int filled = permille * BLOCKS / 1000;
            boolean showTip = (SystemClock.uptimeMillis() / BLINK) % 2L == 0L;
            // Stops after the tip block, and before it on the phases when the tip is hidden.
            for (int i = 0; i < BLOCKS && i <= filled && (i != filled || showTip); i++) {
                p.setColor(i == filled ? C_DIM : C_SEL);
                int bx = x0 + 3 * dot + i * step;
                c.drawRect(bx, y0 + 3 * dot, bx + step - dot, y0 + frameH - 3 * dot, p);
            }
            p.setColor(C_TEXT);
            // The label is centered vertically on the seven glyph rows, to the right of the frame.
            PixelText.line(c, p, label, x0 + barW + 3 * dot, y0 + (frameH - 7 * dot) / 2, dot);
            // keep redrawing while shown so the tip block blinks
            if (getVisibility() == VISIBLE) postInvalidateDelayed(BLINK);
        }
    }
}
