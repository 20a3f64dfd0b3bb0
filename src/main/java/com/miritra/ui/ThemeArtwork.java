/*
 * Draws a translucent decorative pattern for the "club", "finalnight" or "international" theme
 * inside the given bounds; any other theme id draws nothing. Shapes are placed relative to the
 * top-left corner of the bounds and clipped to them, with one Paint and one Path reused for every
 * shape.
 */
package com.miritra.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Procedural artwork for purchased themes. */
final class ThemeArtwork extends Drawable {
    /**
     * paint and path are shared across shapes, so each branch sets colour and style before
     * drawing.
     */
    private final String theme; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path=new Path();
    ThemeArtwork(String theme){this.theme=theme;}
    /**
     * save and restoreToCount undo the clip and translate, leaving the caller's canvas unchanged.
     */
    @Override public void draw(Canvas canvas){int save=canvas.save();canvas.clipRect(getBounds());canvas.translate(getBounds().left,getBounds().top);float w=getBounds().width(),h=getBounds().height();paint.setStyle(Paint.Style.FILL);switch(theme){
        // Stripes start at i = -1 so one whose slant shifts it right by 0.4h still covers the left
        // edge; with w=500 the stripes begin at x=-100, 0, 100 and so on up to 500.
        case "club":paint.setColor(0x20FF8791);for(int i=-1;i<6;i++){float x=w*i/5f;path.reset();path.moveTo(x,0);path.lineTo(x+w/12,0);path.lineTo(x+w/12+h*0.4f,h);path.lineTo(x+h*0.4f,h);path.close();canvas.drawPath(path,paint);}paint.setColor(0x40FF8791);paint.setStrokeWidth(6);canvas.drawLine(0,h*0.72f,w,h*0.25f,paint);break;
        // Two beams from near the top corners meet the bottom between 0.3w and 0.7w, then a thin
        // ring and nine dots near the top are drawn.
        case "finalnight":paint.setColor(0x18D1DBFF);for(float x:new float[]{w*0.05f,w*0.95f}){path.reset();path.moveTo(x,0);path.lineTo(w*0.3f,h);path.lineTo(w*0.7f,h);path.close();canvas.drawPath(path,paint);}paint.setColor(0x40D1DBFF);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);canvas.drawCircle(w/2,h/2,Math.min(w,h)*0.4f,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0xAAD1DBFF);for(int i=1;i<10;i++)canvas.drawCircle(i*w/10f,h*0.12f,1.5f,paint);break;
        // Twelve pennants span x=0 to x=w, cycling four colours, and each adds a small rectangle
        // near the bottom at 0.85h or 0.93h in turn.
        case "international":int[] colors={0x997DF0AB,0x99FADA73,0x99FFB58C,0x9987D7FF};for(int i=0;i<12;i++){float x=w*i/11f;paint.setColor(colors[i%4]);path.reset();path.moveTo(x,0);path.lineTo(x+w/16,0);path.lineTo(x+w/32,h*0.16f);path.close();canvas.drawPath(path,paint);float y=h*(i%2==0?0.85f:0.93f);canvas.drawRect(x,y,x+4,y+7,paint);}break;
        default:break;}canvas.restoreToCount(save);}
    /**
     * getOpacity reports translucent because every colour drawn has partial alpha.
     */
    @Override public void setAlpha(int alpha){}@Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);invalidateSelf();}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
