/*
 * Reads a URL from standard input, downloads its JSON body over HTTPS and reshapes each top-level
 * entry into an object with id, category, index, images and optional stats. main prompts and
 * fetches through queryURL, then hands the text to parseJson, which builds the new object, unwraps
 * it and writes it both to output.json and inside Operators.php.
 */
package me.dravinor.jsonparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class JsonParser {
	public static void main(String[] args) throws Exception {
		for (char c : "Paste url to ubi operators.json: ".toCharArray()) {
			System.out.write(c);
		}
		// The prompt ends without a newline, so it is flushed before waiting for input.
		System.out.flush();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				System.in));
		String url = reader.readLine();

		System.out.println("Loading \"" + url + "\"...");
		String json = queryURL(url);
		// queryURL has printed the error
		if (json == null) {
			System.exit(1);
		}
		parseJson(json);
	}

	private static void parseJson(String json) throws Exception {
		JSONObject obj = new JSONObject(json);

		JSONObject newObject = new JSONObject();

		// getNames gives null for an object with no keys, so an empty download fails here.
		for (String operator : JSONObject.getNames(obj)) {
			JSONObject op = obj.getJSONObject(operator);

			JSONObject newop = new JSONObject();
			newop.append("id", operator);
			newop.append("category", op.getString("category"));
			newop.append("index", op.getString("index"));

			JSONObject images = new JSONObject();
			// figure is read with get, so any value type is kept, while the other fields must be
			// strings or getString throws.
			images.append("figure", op.get("figure"));
			images.append("mask", op.getString("mask"));
			images.append("badge", op.getString("badge"));

			newop.append("images", images);

			if (op.has("uniqueStatistic")) {
				JSONObject stats = new JSONObject();
				for (String stat : op.getJSONObject("uniqueStatistic").keySet()) {

					stats.append(
							stat,
							op.getJSONObject("uniqueStatistic")
									.getJSONObject(stat).getString("statisticId"));
				}

				newop.append("stats", stats);
			}

			newObject.append(operator, newop);
		}

		// append() wraps every value in an array, so each is taken back out of it
		json = unwrap(newObject, 2).toString();

		FileWriter fw = new FileWriter(new File("output.json"));
		fw.write(json);
		fw.close();

		System.out.println("Saved as \"output.json\".");

		// Add initial php; the json is escaped for a single-quoted PHP string
		String phpJson = json.replace("\\", "\\\\").replace("'", "\\'");
		fw = new FileWriter(new File("Operators.php"));
		// The true argument makes PHP decode to associative arrays rather than objects.
		fw.write("<?php\r\n\r\n$operators = json_decode('" + phpJson
				+ "',true);\r\n\r\n?>");
		fw.close();

		System.out.println("Generated new Operators.php file.");
	}

	/**
	 * Replaces each value of obj, which append() wrapped, with the one element of its array, and
	 * does the same in the values that are objects, depth levels down.
	 */
	private static JSONObject unwrap(JSONObject obj, int depth) {
		// With depth 2 from parseJson, operators and then their images and stats are unwrapped,
		// but values inside those are left as they are.
		for (String key : obj.keySet()) {
			// getJSONArray throws if a value is not an array, so every value at each visited level
			// must come from append().
			Object value = obj.getJSONArray(key).get(0);
			obj.put(key, depth > 0 && value instanceof JSONObject ? unwrap((JSONObject) value, depth - 1)
					: value);
		}
		return obj;
	}

	private static String queryURL(String url) {
		try {
			// A non-HTTPS URL fails this cast, and the catch below then returns null.
			HttpsURLConnection con = (HttpsURLConnection) new URL(url)
					.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			StringBuilder body = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();

			return body.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
