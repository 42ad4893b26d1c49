/*
 * Shows a dropdown of labelled choices and sends the value behind the picked label as a control
 * action. Labels sit in the adapter and values sit in widgetValues at the same positions. They are
 * filled from the stored label-value options or, when there are none, from the enum of the
 * matching Action input in the thing description. The options round-trip through WidgetInfo as
 * "label|value" lines, and showData moves the selection to an incoming value without sending it
 * back.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.jalvevel.mdashboard.model.Interaction;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class WidgetSelector extends WidgetView {
    public AppCompatSpinner widget;

    protected ArrayAdapter<String> adapter;
    /**
     * Label to value, kept in insertion order so the dropdown lists labels in the order they were
     * stored; a repeated label keeps its first place but takes the later value.
     */
    protected LinkedHashMap<String, String> options;
    /**
     * Values parallel to the adapter's labels: choosing position i sends widgetValues.get(i), so
     * both lists must be filled and cleared together.
     */
    protected ArrayList<String> widgetValues;
    /**
     * Spinner reports its initial selection once it is laid out, and a selection that showData
     * makes. Neither is a user choice, so that callback is swallowed.
     */
    boolean isFirstTimeSelected = true;

    public WidgetSelector(Context context, WidgetInfo widgetinfo) {

        super(context, widgetinfo, "Selector");


    }

    public void initWidget(Context context) {
        widget = new AppCompatSpinner(context);
        widget.setDropDownVerticalOffset(100);
        widget.setDropDownHorizontalOffset(100);
        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(4, 1);

        addWidgetControl(widget);

        widgetValues = new ArrayList<>();
        options = new LinkedHashMap<>();
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widget.setAdapter(adapter);

        widget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int pos, final long id) {
                if (!isFirstTimeSelected) {
                    controlAction(widgetValues.get(pos));
                    Log.d("program", "WidgetSelector onItemSelected() ");
                }
                // Cleared after every callback, so from here on each selection change counts as a
                // user choice until showData sets the flag again.
                isFirstTimeSelected = false;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> arg0) {
            }
        });
    }

    public void setOnClickListener(final View.OnClickListener l) {
        super.setOnClickListener(l);

        // Only a null listener rebuilds the choices; passing a real listener leaves them as they
        // are.
        if (l == null) {
            adapter.clear();
            widgetValues.clear();

            // Stored options take priority; the thing description is read only when there are
            // none.
            if (options != null && options.keySet().size() > 0) {
                adapter.addAll(options.keySet());
                widgetValues.addAll(options.values());
            } else {

                if (mThingDescription != null && mThingDescription.interactions != null &&
                        mThingDescription.interactions.size() > 0) {
                    for (Interaction inst : mThingDescription.interactions) {
                        if (inst == null) continue;
                        // Only an Action whose name equals mFieldName and whose input declares
                        // enums contributes, e.g. an enum entry with label "Low" and value "1"
                        // adds "Low" to the dropdown and "1" to widgetValues.
                        if (inst.type.get(0).equals("Action")) {
                            if (inst.inputData != null && inst.name.equals(mFieldName)) {
                                if (inst.inputData.valueType.enums != null && inst.inputData.valueType.enums.size() > 0) {
                                    for (com.jalvevel.mdashboard.model.Enum m : inst.inputData.valueType.enums) {
                                        adapter.add(m.label);
                                        widgetValues.add(m.value);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    public void toData(WidgetInfo w) {
        super.toData(w);

        // A fresh Special replaces any earlier one, so options is the only extra setting this
        // widget stores.
        w.special = new Special();
        w.special.options = optionsToString();
    }

    public void fromData(WidgetInfo w) {
        super.fromData(w);

        optionsFromString(w.special.options);
    }

    private String optionsToString() {
        if (options.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : options.entrySet()) {
                // Each entry becomes one line, e.g. {Low=1, High=2} gives "Low|1\nHigh|2\n".
                sb.append(e.getKey()).append("|").append(e.getValue()).append("\n");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    private void optionsFromString(String options) {
        // Null keeps the current options; an empty string clears them, because its single empty
        // line has one token and is skipped.
        if (options == null) return;

        String[] lines = options.split("\n");
        this.options.clear();
        for (int i = 0; i < lines.length; i++) {
            String[] tokens = lines[i].split("\\|");
            // Lines without exactly one '|' are dropped, including any whose label or value itself
            // contains '|'; split already discards the empty piece after the last newline.
            if (tokens.length == 2)
                this.options.put(tokens[0], tokens[1]);
        }
    }

    void showData(Object data) {

        // Values are compared as strings; a value not in the list leaves the selection unchanged.
        for (int i = 0; i < widgetValues.size(); i++) {
            // Widget Value to String
            if (widgetValues.get(i).equals(data.toString())) {
                // The flag is set only for a real move: setting the current position again fires
                // no selection callback, so a flag left set would swallow the next user choice.
                if (i != widget.getSelectedItemPosition()) isFirstTimeSelected = true;
                widget.setSelection(i);
                break;
            }
        }

    }

}
