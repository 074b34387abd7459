// Not a library: the one small table of places that the map stand-ins answer from (the AMap and Baidu
// geocoders and suggestion search, which are servers), and the position that the location stand-ins
// (devices) report. The position is set by a test through setPosition, else by the system property
// stubs.location=lat,lon, else it is a point in Shanghai's Huangpu district.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Places {

	public static final class Place {
		public final String name;
		public final String address;
		public final String city;
		public final double latitude;
		public final double longitude;

		Place(String name, String address, String city, double latitude, double longitude) {
			this.name = name;
			this.address = address;
			this.city = city;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public static final List<Place> ALL = Arrays.asList(
			new Place("人民广场", "上海市黄浦区人民大道120号", "上海市", 31.2317, 121.4726),
			new Place("外滩", "上海市黄浦区中山东一路", "上海市", 31.2400, 121.4905),
			new Place("东方明珠", "上海市浦东新区世纪大道1号", "上海市", 31.2397, 121.4998),
			new Place("徐家汇", "上海市徐汇区肇嘉浜路1111号", "上海市", 31.1951, 121.4374),
			new Place("静安寺", "上海市静安区南京西路1686号", "上海市", 31.2235, 121.4456),
			new Place("虹桥火车站", "上海市闵行区申贵路1500号", "上海市", 31.1947, 121.3209),
			new Place("天安门", "北京市东城区东长安街", "北京市", 39.9087, 116.3975),
			new Place("王府井", "北京市东城区王府井大街", "北京市", 39.9149, 116.4110),
			new Place("中关村", "北京市海淀区中关村大街", "北京市", 39.9836, 116.3164),
			new Place("北京南站", "北京市丰台区永外大街车站路12号", "北京市", 39.8652, 116.3786),
			new Place("三里屯", "北京市朝阳区三里屯路19号", "北京市", 39.9334, 116.4551),
			new Place("广州塔", "广州市海珠区阅江西路222号", "广州市", 23.1064, 113.3245),
			new Place("天河城", "广州市天河区天河路208号", "广州市", 23.1325, 113.3228),
			new Place("华强北", "深圳市福田区华强北路", "深圳市", 22.5428, 114.0853),
			new Place("深圳湾公园", "深圳市南山区滨海大道", "深圳市", 22.5167, 113.9462));

	private static double[] position;

	private Places() {
	}

	/** For tests: the position that the location stand-ins report from now on. */
	public static synchronized void setPosition(double latitude, double longitude) {
		position = new double[] { latitude, longitude };
	}

	/** {latitude, longitude} of the device. */
	public static synchronized double[] position() {
		if (position != null) {
			return position.clone();
		}
		String setting = System.getProperty("stubs.location");
		if (setting != null && setting.contains(",")) {
			String[] parts = setting.split(",");
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		}
		return new double[] { 31.2304, 121.4737 };
	}

	/** Reverse geocoding: the place nearest to the point. */
	public static Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place place : ALL) {
			double dy = place.latitude - latitude;
			double dx = (place.longitude - longitude) * Math.cos(Math.toRadians(latitude));
			double distance = dx * dx + dy * dy;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = place;
			}
		}
		return best;
	}

	/** Geocoding: the places in the city (any city when none is given) whose name or address holds the query. */
	public static List<Place> geocode(String query, String city) {
		List<Place> found = new ArrayList<Place>();
		for (Place place : ALL) {
			if (query != null && inCity(place, city) && (place.name.contains(query) || place.address.contains(query))) {
				found.add(place);
			}
		}
		return found;
	}

	/** Suggestions: the places in the city (any city when none is given) whose name holds the keyword. */
	public static List<Place> suggest(String keyword, String city) {
		List<Place> found = new ArrayList<Place>();
		for (Place place : ALL) {
			if (keyword != null && inCity(place, city) && place.name.contains(keyword)) {
				found.add(place);
			}
		}
		return found;
	}

	/** "上海" and "上海市" name the same city. */
	private static boolean inCity(Place place, String city) {
		return city == null || city.trim().isEmpty()
				|| place.city.replace("市", "").equals(city.trim().replace("市", ""));
	}
}
