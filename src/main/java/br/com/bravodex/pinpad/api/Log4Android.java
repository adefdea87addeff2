package br.com.bravodex.pinpad.api;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Static, process-wide log helper: keeps an in-memory list of timestamped lines and forwards debug
 * messages to LogCat when the level allows.
 */
public class Log4Android {

	/**
	 * Entries are appended and never removed, so the list holds every line added for the life of
	 * the process.
	 */
	private static List<String> log4Android;
	/**
	 * Defaults to WARN, so d() prints nothing until the level is set to DEBUG or lower.
	 */
	private static int LEVEL = Log.WARN;

	static {
		log4Android = new ArrayList<String>();
	}

	public static void setLEVEL(int LEVEL) {
		Log4Android.LEVEL = LEVEL;
	}

	public static void setLog4Android(String log) {

		// Null or empty text is dropped; anything else is stored with the time prefix.
		if (log != null && !log.isEmpty())
			log4Android.add(tempo() + " " + log);
	}

	/**
	 * Builds a new builder each call, with every entry followed by CRLF; an empty list gives an
	 * empty builder.
	 */
	public static StringBuilder getLog4Android() {

		Iterator<String> it = log4Android.iterator();
		StringBuilder log = new StringBuilder();

		while (it.hasNext()) {
			String value = it.next();
			log.append(value + "\r\n");
		}

		return log;
	}

	/**
	 * Envia uma mensagem de depuração para o LogCat.
	 * 
	 * @param tag
	 *            Identificador da mensagem
	 * @param msgFormat
	 *            Mensagem de uma linha
	 * @param args
	 *            (Opcional) Valores para formatação da mensagem
	 */
	public static void d(String tag, String msgFormat, Object... args) {

		// The format string is only expanded when the level passes, so disabled calls skip
		// formatting.
		if (LEVEL <= Log.DEBUG) {
			Log.d(tag, String.format(msgFormat, args));
		}
	}

	/**
	 * Envia uma mensagem de depuração para o LogCat.
	 * 
	 * @param tag
	 *            Identificador da mensagem
	 * @param t
	 *            Exceção
	 * @param msgFormat
	 *            Mensagem de uma linha
	 * @param args
	 *            (Opcional) Valores para formatação da mensagem
	 */
	public static void d(String tag, Throwable t, String msgFormat, Object... args) {

		if (LEVEL <= Log.DEBUG) {
			Log.d(tag, String.format(msgFormat, args), t);
		}
	}

	/**
	 * Local wall-clock time, 24-hour, e.g. 9:05:03.007 gives "[09:05:03,007]".
	 */
	@SuppressLint("DefaultLocale")
	private static String tempo() {

		Calendar now = Calendar.getInstance();

		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		int millis = now.get(Calendar.MILLISECOND);

		String tempo = String.format("[%02d:%02d:%02d,%03d]", hour, minute, second, millis);
		return tempo;
	}
}
