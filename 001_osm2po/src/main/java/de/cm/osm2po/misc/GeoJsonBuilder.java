/*
 * Writes GeoJSON text directly into one StringBuilder, tracking open objects with boolean flags
 * instead of building a tree. Callers start with a feature, a geometry or a collection. The
 * returned wrapper (Feature, FeatureCollection or GeometryCollection) is a single reused inner
 * instance that appends to the same buffer, so a builder produces one document at a time. Closing
 * is lazy: properties close with their feature, a feature closes when the next one is added or its
 * collection closes, and flush closes whatever is open, returns the text and empties the buffer.
 * Coordinates are written longitude first, then latitude.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.VarString;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

/**
 * Limited and efficient GeoJSON String builder.
 * <p>
 * Supports Point, MultiPoint, LineString, MultiLineString and Polygon.
 * </p>
 */
public class GeoJsonBuilder {

	/**
	 * Used to encode property strings to bytes and decode them back after escaping.
	 */
	private static final Charset UTF8 = Charset.forName("UTF8");

	private StringBuilder sb;
	/**
	 * These three wrappers carry no state of their own; every call on them writes into sb and
	 * reads this builder's flags.
	 */
	private Feature feature;
	private FeatureCollection featureCollection;
	private GeometryCollection geometryCollection;

	/**
	 * fOpen, pOpen, fcOpen and gcOpen mark objects whose closing bracket is still owed; fcNext and
	 * gcNext become true after a collection's first member, so each later member is preceded by a
	 * comma.
	 */
	private boolean fOpen;
	private boolean pOpen;
	private boolean fcOpen;
	private boolean fcNext;
	private boolean gcOpen;
	private boolean gcNext;

	public GeoJsonBuilder() {
		this.sb = new StringBuilder(4096);
		this.feature = new Feature();
		this.featureCollection = new FeatureCollection();
		this.geometryCollection = new GeometryCollection();
	}

	/**
	 * Discards any partial output as well as the open-object flags.
	 */
	public void reset() {
		gcNext = gcOpen = fcNext = fcOpen = pOpen = fOpen = false;
		sb.setLength(0);
	}

	@Override
	public String toString() {
		String s = sb.toString();
		// Unclosed objects are flagged in the text instead of being closed, so toString never
		// changes the buffer.
		if (fOpen || pOpen || fcOpen || gcOpen) {
			s += "...<MISSING>";
		}
		return s;
	}

	public final String flush() {
		// closeFc closes an open feature and its properties even when no collection is open, so a
		// standalone pointFeature is completed as well.
		closeFc(); // close open FeatureCollection
		closeGc(); // close open GeometryCollection
		String s = toString();
		// The close calls above have already cleared the flags.
		sb.setLength(0); // alias reset
		return s;
	}

	/**
	 * Append FeatureCollection.
	 * FeatureCollection supports properties per feature (addPoint, addLine, etc.)
	 * 
	 * @return featureCollection wrapper
	 */
	public final FeatureCollection featureCollection() {
		openFc();
		return featureCollection;
	}

	/**
	 * Append GeometryCollection.
	 * GeometryCollection does not support properties per geometry.
	 * 
	 * @return geometryCollection wrapper
	 */
	public final GeometryCollection geometryCollection() {
		openGc();
		return geometryCollection;
	}

	/**
	 * Append Point Feature.
	 * 
	 * @return feature wrapper
	 */
	public final Feature pointFeature(LatLon latLon) {
		// Writes {"type":"Feature","geometry":{"type":"Point","coordinates":[lon,lat]} and leaves
		// the feature open so properties can still be added.
		openF();
		pointGeometry(latLon);
		return feature;
	}

	/**
	 * Append Point Geometry.
	 * 
	 * @return this
	 */
	public final GeoJsonBuilder pointGeometry(LatLon latLon) {
		openG("Point");
		geometry(latLon);
		closeG();
		return this;
	}

	/**
	 * Append MultiPoint Feature.
	 * 
	 * @return feature wrapper
	 */
	public final Feature pointsFeature(LatLons latLons) {
		openF();
		pointsGeometry(latLons);
		return feature;
	}

	/**
	 * Append MultiPoint Geometry.
	 * 
	 * @return this
	 */
	public final GeoJsonBuilder pointsGeometry(LatLons latLons) {
		// MultiPoint and LineString write the same coordinate list; only the type string differs.
		openG("MultiPoint");
		geometry(latLons);
		closeG();
		return this;
	}

	/**
	 * Append LineString Feature.
	 * 
	 * @return feature wrapper
	 */
	public final Feature lineFeature(LatLons latLons) {
		openF();
		lineGeometry(latLons);
		return feature;
	}

	/**
	 * Append LineString Geometry.
	 * 
	 * @return this
	 */
	public final GeoJsonBuilder lineGeometry(LatLons latLons) {
		openG("LineString");
		geometry(latLons);
		closeG();
		return this;
	}

	/**
	 * Append MultiLineString Feature.
	 * 
	 * @return feature wrapper
	 */
	public final Feature linesFeature(LatLons[] latLonsArr) {
		openF();
		linesGeometry(latLonsArr);
		return feature;
	}

	/**
	 * Append MultiLineString Geometry.
	 * 
	 * @return this
	 */
	public final GeoJsonBuilder linesGeometry(LatLons[] latLonsArr) {
		// MultiLineString and Polygon both take an array of coordinate lists and share one nested
		// layout.
		openG("MultiLineString");
		geometry(latLonsArr);
		closeG();
		return this;
	}

	/**
	 * Append Polygon Feature.
	 * 
	 * @return feature wrapper
	 */
	public final Feature polyFeature(LatLons[] latLonsArr) {
		openF();
		polyGeometry(latLonsArr);
		return feature;
	}

	/**
	 * Append Polygon Geometry.
	 * 
	 * @return this
	 */
	public final GeoJsonBuilder polyGeometry(LatLons[] latLonsArr) {
		openG("Polygon");
		geometry(latLonsArr);
		closeG();
		return this;
	}

	private void openFc() {
		fcOpen = true;
		sb.append("{\"type\":\"FeatureCollection\",\"features\":[");
	}

	private void closeFc() {
		// The feature must close first so its brace comes before the collection's "]}".
		closeF(); // close open Feature if any
		if (fcOpen) {
			sb.append("]}");
			fcOpen = fcNext = false;
		}
	}

	private void openGc() {
		gcOpen = true;
		sb.append("{\"type\":\"GeometryCollection\",\"geometries\":[");
	}

	private void closeGc() {
		if (gcOpen) {
			sb.append("]}");
			gcOpen = gcNext = false;
		}
	}

	private void openF() {
		fOpen = true;
		sb.append("{\"type\":\"Feature\",\"geometry\":");
	}

	private void closeF() {
		// The properties brace has to come before the feature brace.
		closeP(); // close open Properties if any
		if (fOpen) {
			sb.append('}');
			fOpen = false;
		}
	}

	private void openP() {
		pOpen = true;
		sb.append("\"properties\":{");
	}

	private void closeP() {
		if (pOpen) {
			sb.append('}');
			pOpen = false;
		}
	}

	private void openG(String type) {
		// Leaves the coordinates array open; closeG appends the array end and the geometry object
		// end.
		sb.append("{\"type\":\"").append(type).append("\",\"coordinates\":[");
	}

	private void closeG() {
		sb.append("]}");
	}

	public class Feature {

		private Feature() {
		}

		public final String flush() {
			return GeoJsonBuilder.this.flush();
		}

		@Override
		public String toString() {
			return GeoJsonBuilder.this.toString();
		}

		/**
		 * The comma is always needed because a key follows either the geometry or an earlier
		 * property. The first key also opens the properties object, so with("a",1).with("b",2)
		 * yields ,"properties":{"a":1,"b":2 until the feature closes.
		 */
		private void appendKey(String key) {
			sb.append(',');
			if (!pOpen) {
				openP();
			}
			sb.append('"').append(key).append('"').append(':');
		}

		public final Feature with(String key, Number val) {
			appendKey(key);
			if (null == val) {
				sb.append("null");
			} else {
				sb.append(val.toString());
			}
			return this;
		}

		public final Feature with(String key, VarString val) {
			appendKey(key);
			if (null == val) {
				sb.append("null");
			} else {
				// The VarString is converted by its own JSON byte helper and decoded as UTF-8.
				sb.append(new String(VarString.toUTF8JsonBytes(val, true, false), UTF8));
			}
			return this;
		}

		public final Feature with(String key, String val) {
			appendKey(key);
			if (null == val) {
				sb.append("null");
			} else {
				byte[] utf8bytes = val.getBytes(UTF8);
				// Sized for the worst case, in which every byte is escaped. Only double quote and
				// backslash get a backslash, so a"b becomes a\"b. Scanning UTF-8 bytes is sound
				// here because those two ASCII bytes never occur inside a multibyte sequence.
				byte[] utf8QuotedBytes = new byte[utf8bytes.length * 2];
				int n = 0;
				for (int i = 0; i < utf8bytes.length; i++) {
					byte b = utf8bytes[i];
					if ('"' == b || '\\' == b)
						utf8QuotedBytes[n++] = '\\';
					utf8QuotedBytes[n++] = b;
				}
				sb.append('"');
				sb.append(new String(utf8QuotedBytes, 0, n, UTF8));
				sb.append('"');
			}
			return this;
		}

		public final Feature with(Properties properties) {
			// Keys and values are stringified and written as escaped JSON strings.
			for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
				final String key = entry.getKey().toString();
				final String val = entry.getValue().toString();
				with(key, val);
			}
			return this;
		}

		public final FeatureCollection endWith() {
			closeF();
			// Returns the collection wrapper for chaining only inside an open FeatureCollection; a
			// standalone feature gets null.
			return fcOpen ? featureCollection : null;
		}
	}

	public class FeatureCollection {

		private FeatureCollection() {
		}

		public final String flush() {
			return GeoJsonBuilder.this.flush();
		}

		@Override
		public String toString() {
			return GeoJsonBuilder.this.toString();
		}

		public final Feature addPoint(LatLon latLon) {
			nextF();
			return pointFeature(latLon);
		}

		public final Feature addPoints(LatLons latLons) {
			nextF();
			return pointsFeature(latLons);
		}

		public final Feature addLine(LatLons latLons) {
			nextF();
			return lineFeature(latLons);
		}

		public final Feature addLines(LatLons[] latLonsArr) {
			nextF();
			return linesFeature(latLonsArr);
		}

		public final Feature addPoly(LatLons[] latLonsArr) {
			nextF();
			return polyFeature(latLonsArr);
		}

		/**
		 * The previous feature is closed before the separating comma, so the comma lands between
		 * the two feature objects.
		 */
		private void nextF() {
			closeF();
			if (fcNext) {
				sb.append(",");
			} else {
				fcNext = true;
			}
		}
	}

	public class GeometryCollection {

		private GeometryCollection() {
		}

		public final String flush() {
			return GeoJsonBuilder.this.flush();
		}

		@Override
		public String toString() {
			return GeoJsonBuilder.this.toString();
		}

		public final GeometryCollection addPoint(LatLon latLon) {
			nextG();
			pointGeometry(latLon);
			return this;
		}

		public final GeometryCollection addPoints(LatLons latLons) {
			nextG();
			pointsGeometry(latLons);
			return this;
		}

		public final GeometryCollection addLine(LatLons latLons) {
			nextG();
			lineGeometry(latLons);
			return this;
		}

		public final GeometryCollection addPoly(LatLons[] latLonsArr) {
			nextG();
			polyGeometry(latLonsArr);
			return this;
		}

		/**
		 * Geometries have no open state of their own, so only the comma is needed here.
		 */
		private void nextG() {
			if (gcNext) {
				sb.append(",");
			} else {
				gcNext = true;
			}
		}
	}

	private void geometry(LatLon latLon) {
		// A single position needs no inner brackets, since openG has already opened the
		// coordinates array.
		sb.append(latLon.getLon()).append(',').append(latLon.getLat());
	}

	/**
	 * Two coordinates give [lon1,lat1],[lon2,lat2]; an empty list writes nothing.
	 */
	private void geometry(LatLons latLons) {
		int n = latLons.getSize();
		for (int i = 0; i < n; ++i) {
			long coord = latLons.getCoord(i);
			if (i > 0) {
				sb.append(',');
			}
			sb.append('[');
			sb.append(LatLon.lonOf(coord)).append(',').append(LatLon.latOf(coord));
			sb.append(']');
		}
	}

	/**
	 * Two lists give [[a],[b]],[[c]] inside the coordinates array: the first '[' and last ']' wrap
	 * the first and last list, and "],[" separates the lists in between.
	 */
	private void geometry(LatLons[] latLonsArr) {
		sb.append('[');
		for (int i = 0; i < latLonsArr.length; ++i) {
			if (i > 0) {
				sb.append("],[");
			}
			geometry(latLonsArr[i]);
		}
		sb.append(']');
	}
}
