package com.calravio.bollecommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of templates read from res/raw/NAME.xml:
 * &lt;templates&gt;&lt;template width height thumb overlay&gt;&lt;layer x y width height angle scale/&gt;...
 * Sizes are in template units; a layer's x and y are its centre.
 */
public class TemplateSet {

	public List<Template> templates = new ArrayList<Template>();

	public static class Template {
		public int width;
		public int height;
		public String thumb;
		public String overlay;
		public List<Layer> layers = new ArrayList<Layer>();

		public static class Layer {
			public Point center;
			public Point topLeft;
			public Point bottomRight;
			public int width;
			public int height;
			public float angleDegrees;
			public float scale = 1;
			public String bitmapSource;
			public Bitmap layerBitmap;
			public int actualWidth;
			public int actualHeight;
			// The bitmap was loaded at half size, with scale doubled to match.
			public boolean halfSize;
		}
	}

	/** A set that can't be read stays empty, or holds the templates read before the fault. */
	public static TemplateSet loadTemplateSet(Context context, String name) {
		TemplateSet set = new TemplateSet();
		try {
			int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			InputStream is = context.getResources().openRawResource(id);
			XmlPullParser p = Xml.newPullParser();
			p.setInput(is, "UTF-8");
			Template t = null;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e != XmlPullParser.START_TAG)
					continue;
				if (p.getName().equals("template")) {
					t = new Template();
					t.width = Integer.parseInt(p.getAttributeValue(null, "width"));
					t.height = Integer.parseInt(p.getAttributeValue(null, "height"));
					t.thumb = p.getAttributeValue(null, "thumb");
					t.overlay = p.getAttributeValue(null, "overlay");
					set.templates.add(t);
				} else if (p.getName().equals("layer")) {
					Template.Layer l = new Template.Layer();
					l.center = new Point(Integer.parseInt(p.getAttributeValue(null, "x")),
							Integer.parseInt(p.getAttributeValue(null, "y")));
					l.width = Integer.parseInt(p.getAttributeValue(null, "width"));
					l.height = Integer.parseInt(p.getAttributeValue(null, "height"));
					l.topLeft = new Point(l.center.x - l.width / 2, l.center.y - l.height / 2);
					l.bottomRight = new Point(l.topLeft.x + l.width, l.topLeft.y + l.height);
					String angle = p.getAttributeValue(null, "angle");
					if (angle != null)
						l.angleDegrees = Float.parseFloat(angle);
					String scale = p.getAttributeValue(null, "scale");
					if (scale != null)
						l.scale = Float.parseFloat(scale);
					t.layers.add(l);
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return set;
	}
}
