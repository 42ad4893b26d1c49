/*
 * Exercises the board widgets under Robolectric, each one hosted in a throwaway activity. A widget
 * is built from JSON settings, written back through toData, and shown values through showData. The
 * recording Controller set up before each test captures what the widgets send. Helper parsing in
 * JsonParser and MSResult is checked alongside.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.jalvevel.mdashboard.AppTest;
import com.jalvevel.mdashboard.Controller;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.MSResult;
import com.jalvevel.mdashboard.model.ThingDescription;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetRulesTest extends AppTest {
    AppCompatActivity ctx;
    LinearLayout board;
    /**
     * Every value passed to sendData, as text and in call order; only the joypad test reads it.
     */
    List<String> sent = new ArrayList<>();

    @Before
    public void host() {
        ctx = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        board = new LinearLayout(ctx);
        ctx.setContentView(board);
        // The instance is not kept; its sendData override only appends the value to sent, so
        // nothing is sent onward.
        new Controller(ctx) {
            @Override
            public void sendData(boolean action, String field, Object value) {
                sent.add(String.valueOf(value));
            }
        };
    }

    <T extends WidgetView> T make(Class<T> c, String special) {
        // Gson's lenient parsing accepts the unquoted names and single quotes; special is spliced
        // in raw, so callers must pass a JSON object literal such as "{}".
        WidgetInfo i = new Gson().fromJson("{widget:{io:'i'},position:{x:0,y:0},title:'t',target:'f',special:" + special + "}", WidgetInfo.class);
        try {
            // Needs a public (Context, WidgetInfo) constructor; any reflection failure is rethrown
            // unchecked so the test fails at once.
            T w = c.getConstructor(Context.class, WidgetInfo.class).newInstance(ctx, i);
            board.addView(w, new LinearLayout.LayoutParams(400, 300));
            return w;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prefers options when it is non-null, otherwise joins min, max and step with commas, so
     * "{min:2,max:12,step:2}" reads back as "2,12,2".
     */
    String saved(WidgetView w) {
        WidgetInfo out = new WidgetInfo();
        w.toData(out);
        return out.special.options != null ? out.special.options : out.special.min + "," + out.special.max + "," + out.special.step;
    }

    @Test
    public void slidersKeepASavedRangeAndMendABadOne() {
        // A reversed range (10 to 5) falls back to 0..100 but keeps step 20; a step larger than
        // the span or zero becomes 1; empty settings give 0,100,1.
        String[][] cases = {{"{min:2,max:12,step:2}", "2,12,2"}, {"{min:10,max:5,step:20}", "0,100,20"},
                {"{min:0,max:10,step:20}", "0,10,1"}, {"{min:0,max:10,step:0}", "0,10,1"}, {"{}", "0,100,1"}};
        for (Class<? extends WidgetView> c : Arrays.asList(WidgetSlider.class, WidgetRangeSlider.class))
            for (String[] k : cases)
                assertEquals(c.getSimpleName() + " " + k[0], k[1], saved(make(c, k[0])));
        WidgetSlider s = make(WidgetSlider.class, "{min:2,max:12,step:2}");
        // Progress counts steps from min: (12 - 2) / 2 = 5.
        assertEquals(5, s.widget.getMax());
        s.showData("8");
        // The value 8 maps to (8 - 2) / 2 = 3 steps, while the label shows the raw value.
        assertEquals(3, s.widget.getProgress());
        assertEquals("8", s.leftText.getText().toString());
    }

    @Test
    public void selectorOptionsOrTheActionsEnums() {
        WidgetSelector s = make(WidgetSelector.class, "{options:'Low|1\\nbad\\nHigh|2|x\\nTop|3'}");
        s.setOnClickListener(null);
        // Only lines of exactly label|value survive, so "bad" and "High|2|x" are dropped and the
        // saved text is rebuilt with a trailing newline.
        assertEquals(Arrays.asList("1", "3"), s.widgetValues);
        assertEquals("Top", s.adapter.getItem(1));
        assertEquals("Low|1\nTop|3\n", saved(s));
        s.showData("3");
        // An unknown value leaves the earlier selection at position 1.
        s.showData("9");
        assertEquals(1, s.widget.getSelectedItemPosition());

        WidgetSelector e = make(WidgetSelector.class, "{}");
        // With no options of its own, the selector takes labels and values from the enums of the
        // Action input that shares the target name f.
        e.setDescription(new Gson().fromJson("{interactions:[{'@type':['Property'],name:'f',writable:true},{'@type':['Action'],name:'f',"
                + "inputData:{valueType:{enums:[{label:'Slow',value:'s'},{label:'Fast',value:'q'}]}}}]}", ThingDescription.class));
        e.setOnClickListener(null);
        assertEquals(Arrays.asList("s", "q"), e.widgetValues);
        assertEquals("Fast", e.adapter.getItem(1));
    }

    @Test
    public void voiceAndImageOptions() {
        assertEquals("on|1\noff|0\n", saved(make(VoiceInputView.class, "{options:'on|1\\nbad\\noff|0'}")));
        // Empty settings save options as "", not null, so saved returns "" instead of the joined
        // range.
        assertEquals("", saved(make(VoiceInputView.class, "{}")));
        VoiceOutput out = make(VoiceOutput.class, "{options:'1|one\\n2|two'}");
        out.showData("2");
        assertEquals("two", SpeechSynthesizer.getLastText());
        out = make(VoiceOutput.class, "{options:'Temp is {$} C'}");
        out.showData("25");
        // The {$} template drops every space once the value is filled in, so "Temp is {$} C" with
        // 25 speaks "Tempis25C".
        assertEquals("Tempis25C", SpeechSynthesizer.getLastText());
        make(VoiceOutput.class, "{options:'Humidity {$} %'}").showData("40");
        assertEquals("Humidity40%", SpeechSynthesizer.getLastText());
        make(VoiceOutput.class, "{options:'10|ten\\n1|one'}").showData("1");
        // Matching is on the whole value: "1" picks "one", not the "10" line.
        assertEquals("one", SpeechSynthesizer.getLastText());
        make(VoiceOutput.class, "{options:'Level 0 to 2\\n0|off'}").showData("0");
        // A line with no bar beside a mapping does not stop the mapping from being used.
        assertEquals("off", SpeechSynthesizer.getLastText());
        // Null settings must still save an empty option list without failing.
        VoiceInputView unloaded = new VoiceInputView(ctx, null); // as the board makes a new widget
        board.addView(unloaded);
        assertEquals("", saved(unloaded));
        WidgetURLImage img = make(WidgetURLImage.class, "{options:'green|http://g/1.gif\\nred|http://r/2.gif\\nbroken'}");
        // The "broken" line has no bar and is left out of the map.
        assertEquals(2, img.dataMapFromNet.size());
        assertEquals("http://r/2.gif", img.dataMapFromNet.get("red"));
    }

    @Test
    public void colourPickerKeepsItsColourAndShowsANumberOrRgbText() {
        WidgetColorPicker c = make(WidgetColorPicker.class, "{value:'-65536'}");
        WidgetInfo out = new WidgetInfo();
        c.toData(out);
        assertEquals("-65536", out.special.value);
        c.showData("16711680");
        assertTrue(c.colorValueText.getText().toString().endsWith(":16711680"));
        c.showData("#0000FF");
        // Text that is not a plain integer leaves the last shown number in place.
        assertTrue(c.colorValueText.getText().toString().endsWith(":16711680"));
    }

    @Test
    public void switchLabelFollowsItsStateAndTheTimePickerSavesItsTarget() {
        WidgetSwitch s = make(WidgetSwitch.class, "{labelOn:'Open',labelOff:'Shut'}");
        TextView label = s.findViewById(R.id.label);
        // Clicking the switch turns it on, and the label changes to the on text; showData("0")
        // switches it back off.
        s.findViewById(R.id.widget_switch).performClick();
        assertEquals("Open", label.getText().toString());
        s.showData("0");
        assertEquals("Shut", label.getText().toString());
        WidgetInfo out = new WidgetInfo();
        make(WidgetTimePicker.class, "{}").toData(out);
        // The time picker writes back the io and target given by make.
        assertEquals("i", out.widget.io);
        assertEquals("f", out.target);
    }

    @Test
    public void chatBotKeepsItsModeAndOutlivesARefusedMessage() throws Exception {
        MChatBot bot = make(MChatBot.class, "{mode:'/jalvevel/translate'}");
        WidgetInfo out = new WidgetInfo();
        bot.toData(out);
        assertEquals("/jalvevel/translate", out.special.mode);
        SpeechRecognizer.setUtterance("hello");
        int n = Cloud.posts("ai").size();
        bot.findViewById(R.id.voice_imagebutton).performClick();
        // The click records the set utterance, and the bot then posts to the "ai" endpoint.
        waitFor("chat", () -> Cloud.posts("ai").size() > n);
        // The test passes if the refused reply is handled without throwing.
        settleApp(); // the proxy's 404 lands
        MSResult faces = new Gson().fromJson("{data:[{scores:{happiness:0.75,neutral:0.25}}]}", MSResult.class);
        assertEquals(0.75, faces.data.get(0).scores.happiness, 0);
    }

    @Test
    public void dictationResultText() {
        // Joins the first candidate word of each segment, so "x" is ignored; text that is not JSON
        // yields "".
        assertEquals("light on", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"light\"}]},{\"cw\":[{\"w\":\" on\"},{\"w\":\"x\"}]}]}"));
        assertEquals("", JsonParser.parseIatResult("not json"));
    }

    @Test
    public void joypadQuadrantsOfItsCentredSquare() {
        WidgetJoypad pad = make(WidgetJoypad.class, "{}");
        // Running queued main-thread work lays out the pad, so its width and height are known.
        shadowOf(Looper.getMainLooper()).idle();
        View v = pad.widget;
        int w = v.getWidth(), h = v.getHeight(), m = Math.min(w, h);
        // The points lie in the centred square of side m: up and down are m/3 from the centre, and
        // left and right sit 2 px inside its edges.
        float[][] points = {{w / 2f, h / 2f - m / 3f}, {w / 2f, h / 2f + m / 3f}, {(w - m) / 2f + 2, h / 2f}, {(w + m) / 2f - 2, h / 2f}};
        for (float[] p : points) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Up, down, left and right send 1, 2, 3 and 4 in that order.
        assertEquals(Arrays.asList("1", "2", "3", "4"), sent);
    }
}
