package com.alsavik.application;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the note list over MainActivity.recordIds. Each row shows the record's title, its date
 * label and a reminder mark, read from MainActivity's maps by record id. A click on the mark hands
 * the record id to the OnRowClickListener.
 */
public class RecordAdapter extends ArrayAdapter<Integer> {

    public interface OnRowClickListener {
        void onRowClick(Integer recordId);
    }

    private LayoutInflater inflater;
    private int resource;
    private OnRowClickListener onRowClickListener;

    public RecordAdapter(Context context, int resource, ArrayList<Integer> ids) {

        super(context, resource, ids);

        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    public void setOnRowClickListener(OnRowClickListener listener) {
        this.onRowClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }

        final Integer id = getItem(position);

        ((TextView) convertView.findViewById(R.id.row_title)).setText(MainActivity.titles.get(id));
        ((TextView) convertView.findViewById(R.id.row_date)).setText(MainActivity.dateLabels.get(id));

        ImageView reminder = (ImageView) convertView.findViewById(R.id.row_reminder);

        Integer time = MainActivity.reminders.get(id);

        reminder.setActivated(time != null && time > 0);

        reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onRowClickListener != null) {
                    onRowClickListener.onRowClick(id);
                }
            }
        });

        return convertView;
    }
}
