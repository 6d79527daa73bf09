package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Maps SDK's SupportMapFragment (play-services-maps is not a dependency; a real
 * map needs Google Play services and its map service). It shows a plain placeholder map: a
 * background in the map type's colour, cross hairs at the centre and the centre's coordinates.
 * Dragging pans the camera, so the centre, the point a place picker returns, can be chosen.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap controller;

    public SupportMapFragment() {
    }

    /**
     * Calls back on the main thread with the map's controller once the map view exists (at once,
     * through the main thread's queue, when it already does).
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (controller != null) {
            final GoogleMap ready = controller;
            mainHandler.post(() -> callback.onMapReady(ready));
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        MapPlaceholderView view = new MapPlaceholderView(inflater.getContext());
        controller = new GoogleMap(view);
        view.controller = controller;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            getMapAsync(callback);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        controller = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static class MapPlaceholderView extends View {
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        GoogleMap controller;
        private float lastX;
        private float lastY;

        MapPlaceholderView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            linePaint.setColor(Color.DKGRAY);
            linePaint.setStrokeWidth(2 * density);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (controller == null) {
                return;
            }
            canvas.drawColor(backgroundColor(controller.getMapType()));
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float arm = 16 * density;
            canvas.drawLine(cx - arm, cy, cx + arm, cy, linePaint);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, linePaint);
            LatLng target = controller.getCameraPosition().target;
            String text = String.format(Locale.US, "%.5f, %.5f", target.latitude, target.longitude);
            canvas.drawText(text, cx, getHeight() - 16 * density, textPaint);
        }

        private static int backgroundColor(int mapType) {
            switch (mapType) {
                case GoogleMap.MAP_TYPE_NORMAL:
                    return Color.rgb(0xf2, 0xef, 0xe9);
                case GoogleMap.MAP_TYPE_SATELLITE:
                case GoogleMap.MAP_TYPE_HYBRID:
                    return Color.rgb(0x4a, 0x5d, 0x3a);
                case GoogleMap.MAP_TYPE_TERRAIN:
                    return Color.rgb(0xdd, 0xe8, 0xc9);
                default:
                    return Color.LTGRAY;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (controller == null) {
                return false;
            }
            // Only one-finger drags pan here, and there is no pinch or double-tap zoom, unlike the
            // Maps SDK's map, whose zoom gestures are on by default.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    controller.scrollBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
