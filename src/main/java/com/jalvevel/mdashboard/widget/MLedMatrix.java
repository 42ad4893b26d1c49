/*
 * Provides a dashboard control widget that opens an 8x8 LED grid dialog when tapped. Tapping a
 * cell flips its entry in a 64-element Boolean array shared by the click listener and LEDAdapter,
 * redraws the grid and passes a three-character x/y/state string to controlAction. Each opening
 * clears the array, so the grid starts with all cells off, and cancelling sends "-1".
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class MLedMatrix extends WidgetView {
    private TextView widget;

    public MLedMatrix(final Context context, WidgetInfo wInfo) {
        super(context, wInfo, "LED Matrix");

        widget = new TextView(context);
        widget.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        widget.setTextSize(18);

        setWidgetType(WidgetView.WIDGET_TYPE_CONTROL);

        // Row-major 8x8 state with one entry per grid cell; LEDAdapter holds this same array and
        // flips entries in place, so taps in the dialog change it directly.
        final Boolean[] values = {false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,};
        widgetSize = new Size(2, 2);

        widget.setBackgroundResource(R.drawable.mars_matrix);
        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every cell so each opening of the dialog starts from an all-off grid,
                // whatever was toggled the previous time.
                for (int i = 0; i < values.length; i++) {
                    values[i] = false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LedSreenDialog);

                View dialogV = LayoutInflater.from(context).inflate(R.layout.dialog_led_setter, null);
                dialogV.setBackgroundColor(MarsTheme.MARS_BACKGROUND);
                GridView pointSetter = (GridView) dialogV.findViewById(R.id.pointGrid);

                pointSetter.setAdapter(new LEDAdapter(context, values));
                // Eight columns lay the 64 entries out as an 8x8 grid, matching the division and
                // remainder by 8 in listener.
                pointSetter.setNumColumns(8);
                pointSetter.setOnItemClickListener(listener);


                builder.setView(dialogV)
                        .setTitle(R.string.title_dialog_color)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Reports "-1" before closing; setCancelable(false) blocks
                                        // back-press and outside taps, so this button is the only
                                        // way to close the dialog.
                                        controlAction("-1");
                                        dialog.dismiss();
                                    }
                                }
                        ).setCancelable(false);
                builder.create().show();
            }
        });

        //设定Widget
        addWidgetControl(widget);
    }

    /**
     * Handles a tap on a grid cell by toggling it first, so getItem already returns the new state
     * when the command is built.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            LEDAdapter adapter = (LEDAdapter) parent.getAdapter();
            adapter.setItem(position);
            int value = adapter.getItem(position) ? 1 : 0;
            // Splits the index into row and column; for example position 19 gives y 2 and x 3, and
            // if that cell turns on the command is "321".
            int y = position / 8;
            int x = position % 8;
            // The leading empty string forces string concatenation, so the digits are joined
            // rather than added; x and y run from 0 to 7, so the command is always three
            // characters.
            controlAction("" + x + y + value);
            // Redraws the cells so the tapped LED shows its new icon.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Adapts the Boolean array to grid cells, drawing an on or off LED icon for each entry; it
     * keeps a reference to the caller's array, not a copy.
     */
    public class LEDAdapter extends BaseAdapter {
        private Context context;
        private final Boolean[] ledValues;

        public LEDAdapter(Context context, Boolean[] ledValues) {
            this.context = context;
            this.ledValues = ledValues;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates a new cell only when the grid offers no recycled view; reused views just
            // get their icon reset below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_led_item, null);
            }
            Boolean value = ledValues[position];
            ImageView imageView = (ImageView) convertView.findViewById(R.id.ledImage);
            if (value) {
                imageView.setImageResource(R.drawable.icon_led_on);
            } else {
                imageView.setImageResource(R.drawable.icon_led_off);
            }

            return convertView;
        }

        public void setItem(int position) {
            // Flips the stored state in place; nothing is redrawn until notifyDataSetChanged is
            // called.
            ledValues[position] = !ledValues[position];
        }

        @Override
        public int getCount() {
            return ledValues.length;
        }

        @Override
        public Boolean getItem(int position) {
            return ledValues[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }


    @Override
    void showData(final Object data) {

    }
}
