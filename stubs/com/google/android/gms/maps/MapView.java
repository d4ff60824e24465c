// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK), whose renderer needs the
// Google Play services app on the device.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * A plain map view: a flat background with the GoogleMap's polylines as lines and its markers
 * as dots, placed by Web Mercator projection around the camera target at the camera zoom (tilt
 * and bearing are ignored). No tiles, no gestures.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND = 0xFFE8EAED;
    private static final int MARKER_COLOR = 0xFFEA4335;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setColor(MARKER_COLOR);
        dotEdgePaint.setColor(0xFFFFFFFF);
        dotEdgePaint.setStyle(Paint.Style.STROKE);
        dotEdgePaint.setStrokeWidth(2 * density);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** Hands the map to the callback from the main thread's queue. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND);
        CameraPosition camera = map.getCameraPosition();
        for (Polyline line : map.getPolylines()) {
            List<LatLng> points = line.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float[] xy = project(points.get(i), camera);
                if (i == 0) path.moveTo(xy[0], xy[1]);
                else path.lineTo(xy[0], xy[1]);
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, linePaint);
        }
        float radius = 6 * density;
        for (Marker marker : map.getMarkers()) {
            float[] xy = project(marker.getPosition(), camera);
            canvas.drawCircle(xy[0], xy[1], radius, dotPaint);
            canvas.drawCircle(xy[0], xy[1], radius, dotEdgePaint);
        }
    }

    /** Width of the whole world in pixels at a zoom level (256 dp at zoom 0, as on the real map). */
    double worldSize(float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Web Mercator x of a longitude, as a fraction of the world's width from the west edge. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, as a fraction of the world's height from the north edge. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float[] project(LatLng point, CameraPosition camera) {
        double scale = worldSize(camera.zoom);
        double x = (worldX(point.longitude) - worldX(camera.target.longitude)) * scale;
        double y = (worldY(point.latitude) - worldY(camera.target.latitude)) * scale;
        return new float[]{(float) x + getWidth() / 2f, (float) y + getHeight() / 2f};
    }
}
