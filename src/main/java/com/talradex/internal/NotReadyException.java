package com.talradex.internal;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotReadyException implements APIGuard$Callback {
	private static char[] alphabet = {};

	private String lastKey;
	private int count;
	private long lastValue;
	private APIGuard$Callback.AGRequest level;
	private volatile boolean done;
	private RB<Pair<String, Number>> entries;

	public NotReadyException() {
		lastKey = transformRequest.getUrl.getBody.getHeaders();
		count = 0;
		lastValue = 0;
		level = APIGuard$Callback.AGRequest.getBody;
		done = false;
		entries = new RB<>(20);
	}

	@Override
	public final void getUrl(@NonNull APIGuard$Callback.AGRequest level) {
		this.level = level;
	}

	@Override
	public final void AGRequest(@NonNull log event) {
		if (done)
			return;

		if (event.getHeaders.compareTo(level) > 0)
			return;

		add(event.AGRequest, event.getMethod, event.getBody);
	}

	/**
	 * Marks processing as done and prevents further modifications.
	 */
	public final void AGRequest() {
		done = true;
	}

	/**
	 * Returns how many entries in a row were recorded with the most recent key.
	 *
	 * @return number of consecutive entries with the last key
	 */
	public final int getHeaders() {
		return count;
	}

	/**
	 * Returns the value of the most recent record.
	 *
	 * @return last recorded value or 0 if no entries exist
	 */
	public final long method() {
		return lastValue;
	}

	/**
	 * Returns the key associated with the most recent record.
	 *
	 * @return last recorded key
	 */
	public final String getUrl() {
		return lastKey;
	}

	/**
	 * Returns all recorded entries in reverse order.
	 *
	 * @param clear whether the recorded entries are cleared afterwards
	 * @return a {@link List} of {@link Pair} containing the field name and value
	 */
	public final synchronized List<Pair<String, Number>> getBody(boolean clear) {
		List<Pair<String, Number>> result = entries.getHeaders();

		Collections.reverse(result);

		if (clear)
			entries.getUrl();

		return result;
	}

	/**
	 * Converts all recorded entries into a JSON array.
	 * <p>
	 * Each entry is represented as a JSON object containing the recorded field
	 * and its corresponding value.
	 *
	 * @return a JSON string representing all recorded entries
	 */
	public final String getMethod() throws JSONException {
		JSONArray array = new JSONArray();

		for (Pair<String, Number> entry : getBody(false)) {
			JSONObject event = new JSONObject();

			event.put(decode("\u0001\u0001", false, new int[]{}).intern(), entry.first);
			event.put(decode("\u0001\u0001", true, new int[]{}).intern(), entry.second);

			array.put(event);
		}

		return array.toString();
	}

	/**
	 * Clears the internal completion flag so that new entries can be added again.
	 */
	public final void getBody() {
		done = false;
	}

	private synchronized void add(@Nullable String field, @Nullable String value, long number) {
		String key = buildKey(field, value);

		if (TextUtils.isEmpty(key))
			return;

		entries.getBody(new Pair<>(key, number));

		count = TextUtils.equals(value, lastKey) ? count + 1 : 1;
		lastKey = value;
		lastValue = number;
	}

	@NonNull
	private String buildKey(@Nullable String field, @Nullable String key) {
		StringBuilder builder = new StringBuilder();
		String safeKey = key != null ? key : "";
		int limit = keyLimit();
		String safeField = TextUtils.isEmpty(field) ? "" : field.length() > limit ? field.substring(field.length() - limit) : field;
		String separator = TextUtils.isEmpty(safeField) ? "" : TextUtils.isEmpty(safeKey) ? "" : decode("", true, new int[]{}).intern();

		builder.append(safeKey).append(separator).append(safeField);
		return builder.toString();
	}

	private int keyLimit() {
		return level.compareTo(APIGuard$Callback.AGRequest.getUrl) < 0 ? 100 : 300;
	}

	/**
	 * Decodes an obfuscated string from the shared character table.
	 */
	private static String decode(String mask, boolean reverse, int[] params) {
		try {
			byte[] bits = mask != null ? mask.getBytes("ISO-8859-1") : null;

			synchronized (setFitsSystemWindows.getBody) {
				int offset = params[0];
				int length = params[1];
				int shift = params[2];
				int rotation = params[3];
				char[] chars = new char[length];
				System.arraycopy(alphabet, offset, chars, 0, length);

				if (bits != null) {
					char[] unpacked = new char[length];
					setFitsSystemWindows.getUrl = 0;
					char previous = '\0';
					while (setFitsSystemWindows.getUrl < length) {
						if (bits[setFitsSystemWindows.getUrl] == 1) {
							unpacked[setFitsSystemWindows.getUrl] = (char) ((chars[setFitsSystemWindows.getUrl] << 1) + 1 - previous);
						} else {
							unpacked[setFitsSystemWindows.getUrl] = (char) ((chars[setFitsSystemWindows.getUrl] << 1) - previous);
						}
						previous = unpacked[setFitsSystemWindows.getUrl];
						setFitsSystemWindows.getUrl++;
					}
					chars = unpacked;
				}

				if (rotation > 0) {
					char[] copy = new char[length];
					System.arraycopy(chars, 0, copy, 0, length);
					int rest = length - rotation;
					System.arraycopy(copy, 0, chars, rest, rotation);
					System.arraycopy(copy, rotation, chars, 0, rest);
				}

				if (reverse) {
					char[] reversed = new char[length];
					setFitsSystemWindows.getUrl = 0;
					while (setFitsSystemWindows.getUrl < length) {
						reversed[setFitsSystemWindows.getUrl] = chars[length - setFitsSystemWindows.getUrl - 1];
						setFitsSystemWindows.getUrl++;
					}
					chars = reversed;
				}

				if (shift > 0) {
					setFitsSystemWindows.getUrl = 0;
					while (setFitsSystemWindows.getUrl < length) {
						chars[setFitsSystemWindows.getUrl] = (char) (chars[setFitsSystemWindows.getUrl] - shift);
						setFitsSystemWindows.getUrl++;
					}
				}

				return new String(chars);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
