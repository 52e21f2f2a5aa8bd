/*
 * Fills a three-column grid with the promoted apps. Each tap goes to a BackItemClickListener, and
 * the Exit button closes the app. The adapter reads appItems, copied once in onCreate, and loads
 * each icon from the item's URL through Picasso.
 */
package com.calvora.photomotion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.promo.AppItem;
import app.promo.BackItemClickListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Exit screen, opened by Back on the start screen when online: lists the other apps (the config's
 * data1, kept in Start_Activity.otherApps). A tap opens that app's store page after its animation;
 * Exit closes the app.
 */
public class Back_Activity extends AppCompatActivity {
    public List<AppItem> appItems = new ArrayList<>();
    public RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_);
        // A copy taken at creation; later changes to Start_Activity.otherApps show only after the
        // screen is created again.
        appItems.addAll(Start_Activity.otherApps);
        recyclerView = findViewById(R.id.back_apps);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new BackAppAdapter());
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity finishes this activity and every activity below it in the task
                // that shares its affinity.
                finishAffinity();
            }
        });
    }

    public class BackAppAdapter extends RecyclerView.Adapter<BackAppAdapter.BackItemHolder> {
        public Back_Activity activity = Back_Activity.this;

        @Override
        public BackItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BackItemHolder(getLayoutInflater().inflate(R.layout.item_back_app, parent, false));
        }

        @Override
        public void onBindViewHolder(BackItemHolder holder, int position) {
            AppItem item = appItems.get(position);
            holder.nameView.setText(item.name);
            // The placeholder shows while the icon downloads and stays if loading fails.
            Picasso.with(activity).load(item.iconUrl).placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image).into(holder.iconView);
            // A new listener on each bind, holding the adapter, the holder and the position at
            // bind time.
            holder.itemView.setOnClickListener(new BackItemClickListener(this, holder, position));
        }

        @Override
        public int getItemCount() {
            return appItems.size();
        }

        public class BackItemHolder extends RecyclerView.ViewHolder {
            /**
             * progressView is looked up here but never touched by the adapter.
             */
            public ImageView iconView, progressView;
            public TextView nameView;

            public BackItemHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.icon);
                progressView = itemView.findViewById(R.id.progress);
                nameView = itemView.findViewById(R.id.name);
            }
        }
    }
}
