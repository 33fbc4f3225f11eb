package info.jalvorix.servigestion.smart.cg.util.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilidades para los Strings
 */
public class StringFormater {

	/** LEFT_ALIGN */
	public static final int nLEFT_ALIGN = 0;

	/** CENTER_ALIGN */
	public static final int nCENTER_ALIGN = 1;

	/** RIGHT_ALIGN */
	public static final int nRIGHT_ALIGN = 2;

	/** DEFAULT_LOCALE */
	public static final Locale DEFAULT_LOCALE = new Locale("ES", "es");

	/**
	 * Replacement for the last digit of a negative EBCDIC value, indexed by that digit: digit d
	 * becomes the character at position d, so the table must keep exactly ten characters.
	 */
	private static final String cNEG_SUFFIX = "}JKLMNOPQR";

	private static final Pattern pattern = Pattern.compile("\n\r|\r\n|\n|\r");

	/**
	 * 1 dia = 86 400 000 milisegundos
	 */
	private static final long DAY_MILLISECONDS = 86400000;

	/**
	 * Divide un String en saltos de linea
	 *
	 * @param value
	 * @return la lista
	 */
	public static List<String> splitLines(Object value) {
		return splitLines(value, Integer.MAX_VALUE);
	}

	/**
	 * Dida un String al numero de lineas, y por anchura
	 *
	 * @param value
	 * @param ancho
	 *            la anchura
	 * @return la lista
	 */
	public static List<String> splitLines(Object value, int maxLines, int ancho) {
		List<String> text = Arrays.asList(split(value.toString(), maxLines, pattern));
		if (ancho > 0) {
			List<String> textReturn = new ArrayList<String>();
			// Size is checked before each line, so the result can hold up to maxLines + 1 entries.
			for (Iterator<String> iterator = text.iterator(); textReturn.size() <= maxLines && iterator.hasNext();) {
				String txt = iterator.next().toString().trim();
				if (txt.length() < ancho) {
					textReturn.add(txt);
				} else {
					for (int idx = 0; textReturn.size() <= maxLines && idx < txt.length();) {
						int endIdx = idx + ancho;
						if (endIdx > txt.length()) {
							textReturn.add(txt.substring(idx));
							idx = endIdx;
						} else {
							// Breaks at the last space inside the window and drops that space; a
							// chunk without spaces is cut hard at ancho characters.
							int blankIdx = txt.substring(idx, endIdx).lastIndexOf(" ");
							textReturn.add(txt.substring(idx, (blankIdx != -1 ? blankIdx : ancho) + idx));
							idx += (blankIdx > -1 ? blankIdx + 1 : ancho);
						}
					}
				}
				// Reassigned on every pass; the iterator keeps walking the original list, so the
				// result only depends on textReturn once ancho is positive.
				text = textReturn;
			}
		}
		return text;
	}

	/**
	 * Divide un String en un numero de lineas determinado
	 *
	 * @param value
	 * @param numerolineas
	 * @return la lista
	 */
	public static List<String> splitLines(Object value, int numeroLineas) {
		return Arrays.asList(split(value.toString(), numeroLineas, pattern));
	}

	/**
	 * Divide un String en un numero de lineas determinado
	 *
	 * @param cadena
	 * @param numeroLineas
	 * @param patron
	 * @return el array resultado
	 */
	public static String[] split(String cadena, int numeroLineas, Pattern patron) {
		return patron.split(cadena, numeroLineas);
	}

	/**
	 * Convertir fecha a texto con patrón
	 *
	 * @param fecha
	 *            a convertir
	 * @param patron
	 * @return el texto
	 */
	public static String format(java.util.Date date, String pattern) {
		java.text.SimpleDateFormat df;
		String returnValue = "";

		if (date != null) {
			df = new java.text.SimpleDateFormat(pattern);
			returnValue = df.format(date, (new StringBuffer(pattern.length())), new java.text.FieldPosition(0)).toString();
		}

		return returnValue;
	}

	/**
	 * <p>Devuelve en un texto corto la fecha.</p>
	 * Si la fecha indicada es en las últimas 24 horas desde la fecha actual o del mismo día entonces devuelve la hora
	 * Si no devuelve la fecha con formato dd/MM HH:mm
	 * @param fecha
	 * @return
	 */
	public static String shortFormat(java.util.Date date) {
		String returnValue = "";

		if (date != null) {
			Calendar nowCal = Calendar.getInstance();   // today
			Calendar howCal = Calendar.getInstance();   // today
			howCal.setTime(date);
			long timeDiff = nowCal.getTimeInMillis() - date.getTime();
			// Only the time is shown when the date lies within the last 24 hours or on the same
			// calendar day; future dates on other days get the day as well.
			if ((timeDiff < 0 || timeDiff > DAY_MILLISECONDS)
					&& (nowCal.get(Calendar.DAY_OF_YEAR) != howCal.get(Calendar.DAY_OF_YEAR)
					|| nowCal.get(Calendar.MONTH) != howCal.get(Calendar.MONTH)
					|| nowCal.get(Calendar.YEAR) != howCal.get(Calendar.YEAR))
			) {
				returnValue = format(date, "dd/MM HH:mm");
			} else {
				returnValue = format(date, "HH:mm");
			}
		}

		return returnValue;
	}

	/**
	 * Alinear a la izquierda el texto
	 *
	 * @param value
	 *            a conseguir
	 * @param longitud
	 *            longitud
	 * @return el resultado
	 */
	public static String alignLeft(String value, int longitud) {
		return align(value, longitud, nLEFT_ALIGN, true);
	}

	/**
	 * Alinear al centro el texto
	 *
	 * @param value
	 *            a conseguir
	 * @param longitud
	 *            longitud
	 * @return el resultado
	 */
	public static String alignCenter(String value, int longitud) {
		return align(value, longitud, nCENTER_ALIGN, true);
	}

	/**
	 * Alinear a la derecha el texto
	 *
	 * @param value
	 *            a conseguir
	 * @param longitud
	 *            longitud
	 * @return el resultado
	 */
	public static String alignRight(String value, int longitud) {
		return align(value, longitud, nRIGHT_ALIGN, true);
	}

	/**
	 * Alinear el texto
	 *
	 * @param value
	 *            a conseguir
	 * @param longitud
	 *            longitud
	 * @param alinear
	 * @return el resultado
	 */
	public static String align(String value, int longitud, int alinear, boolean rellenar) {
		StringBuffer buffer;

		String returnValue = "";
		if (value == null) {
			value = "";
		}
		int length = value.length();

		if (length > longitud) {
			if (alinear == nRIGHT_ALIGN) {
				buffer = new StringBuffer(value.substring(value.length() - longitud));
			} else {
				// Text longer than longitud is cut at the last space or hyphen within the limit,
				// unless that break is at position 0.
				int blank = Math.max(value.substring(0, longitud).lastIndexOf(' '), value.substring(0, longitud).lastIndexOf('-'));
				if (blank > 0) {
					buffer = new StringBuffer(value.substring(0, blank) + (rellenar ? space(longitud - blank) : returnValue));
				} else {
					buffer = new StringBuffer(value.substring(0, longitud));
				}
			}

		} else {
			length = value.length();
			int padLength;

			switch (alinear) {
				case nRIGHT_ALIGN:
					padLength = longitud - length;
					break;
				case nCENTER_ALIGN:
					// Centering puts the odd extra space on the right: 3 chars in width 6 gets 1
					// space before and 2 after when filling.
					padLength = (longitud - length) / 2;
					break;
				case nLEFT_ALIGN:
				default:
					padLength = 0;
					break;
			}

			buffer = new StringBuffer(space(padLength));
			for (int idx = 0; idx < length; idx++) {
				buffer.append(value.charAt(idx));
			}
			if (rellenar) {
				buffer = buffer.append(space(longitud - buffer.length()));
			}
		}

		return buffer.toString();
	}

	/**
	 * Meter X espacios
	 *
	 * @param length
	 *            longitud
	 * @return los espacios, para propositos de alinear
	 */
	public static String space(int longitud) {
		StringBuffer buffer = new StringBuffer(0);

		for (int idx = 0; idx < longitud; idx++) {
			buffer.append(" ");
		}

		return buffer.toString();
	}

	/**
	 * Dar formato a un texto por mascara <br>
	 * ej. <code>"000,000.00"</code> ==> <code>StringFormater.format("3.45.7", "000,000.00");</code>
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(int texto, String mascara) {
		return format(Double.valueOf(texto).doubleValue(), mascara);
	}

	/**
	 * Dar formato a un texto
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(Integer texto, String mascara) {
		return format(texto == null ? 0d : texto.doubleValue(), mascara);
	}

	/**
	 * Dar formato a un texto por mascara <br>
	 * ej. <code>"000,000.00"</code> ==> <code>StringFormater.format("3.45.7", "000,000.00");</code>
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(float texto, String mascara) {
		return format(Float.valueOf(texto), mascara);
	}

	/**
	 * Dar formato a un texto
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(Float texto, String mascara) {
		return format(texto.doubleValue(), mascara);
	}

	/**
	 * Dar formato a un texto
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(Double texto, String mascara) {
		return format(texto == null ? 0d : texto.doubleValue(), mascara);
	}

	/**
	 * Dar formato a un texto por mascara <br>
	 * ej. <code>"000,000.00"</code> ==> <code>StringFormater.format("3.45.7", "000,000.00");</code>
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(String texto, String mascara) {
		return format(parseStringToDouble(texto), mascara);
	}

	/**
	 * Dar formato a un texto por mascara <br>
	 * ej. <code>"000,000.00"</code> ==> <code>StringFormater.format("3.45.7", "000,000.00");</code>
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(double texto, String mascara) {
		return format(texto, mascara, DEFAULT_LOCALE);
	}

	/**
	 * Dar formato a un texto por mascara <br>
	 * ej. <code>"000,000.00"</code> ==> <code>StringFormater.format("3.45.7", "000,000.00");</code>
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(double texto, String mascara, Locale locale) {
		// The value is clamped to the range the mask can show: with "##.#" the max is 99.9 and the
		// min is -9.9, since the min mask swaps the first two characters for "-9".
		double revised = Math.max(Math.min(texto, createDouble(mascara, true)), createDouble(mascara, false));
		DecimalFormat decimalFormatter = new DecimalFormat(mascara, new DecimalFormatSymbols(locale));
		int decimalIndex = mascara.indexOf('.');
		if (decimalIndex != -1) {
			String decimals = mascara.substring(decimalIndex + 1, mascara.length());
			// Forces every decimal place in the mask to print, so 3 with "#.##" gives "3,00" under
			// the default locale.
			decimalFormatter.setMinimumFractionDigits(decimals.length());
		}
		return decimalFormatter.format(revised);
	}

	/**
	 * Dar formato a un texto
	 *
	 * @param texto
	 * @param mascara
	 * @return el texto con formato
	 */
	public static String format(Number texto, String mascara) {
		return format(texto.doubleValue(), mascara);
	}

	protected static double createDouble(String myMask, boolean isMax) {
		String max = myMask.replace('#', '9').replace('0', '9');
		if (!isMax) {
			if (max.length() > 1) {
				// Masks of two or more characters lose their first two characters here, so "###"
				// gives a minimum of -99; a one-character mask gives a minimum of 0.
				max = "-9" + max.substring(2, max.length());
			} else {
				max = "0";
			}
		}
		return Double.parseDouble(parseMaskToDouble(max));
	}

	/**
	 * Parsea una máscara para Double<br>
	 * ej. <code>"000,000.00"</code> ==> <code>"000000.00"</code>
	 *
	 * @param mascara
	 * @return el Double como String
	 */
	public static String parseMaskToDouble(String mascara) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mascara.length(); i++) {
			if (mascara.charAt(i) != ',') {
				buffer.append((mascara.charAt(i)));
			}
		}
		return buffer.toString();
	}

	/**
	 * Parsea un String con miles o puntuaciones en números
	 *
	 * @param value
	 *            (formato ej. Estados Unidos o ej. Europa)
	 * @return el Double, 0 si hay algún problema
	 */
	public static Double parseStringToDouble(String value) {
		Double numerico = 0d;
		// With both separators present the last one is the decimal one, so "1.234,5" (Europe) and
		// "1,234.5" (US) both read as 1234.5; a lone comma is also read as decimal.
		if (value.indexOf(".") != -1 && value.indexOf(",") != -1) {
			value = value.lastIndexOf(",") > value.lastIndexOf(".") ? value.replaceAll("\\.", "").replaceAll(",", "\\.") : value.replaceAll(",", "");  // Europe or US
		} else if (value.indexOf(".") == -1 && value.indexOf(",") != -1) {
			value = value.replaceAll(",", "\\."); // Europe
		}
		try {
			numerico = Double.valueOf(value);
		} catch (NumberFormatException nfe) {
			// no numerico: se devuelve 0
		}
		return numerico;
	}

	/**
	 * @param cadena
	 *            de texto
	 * @return la cadena con la primera letra en mayuscula
	 */
	public static String capitalize(String cadena) {
		return cadena.substring(0, 1).toUpperCase().concat(cadena.substring(1, cadena.length()));
	}

	/**
	 * @param value
	 * @param longitud
	 * @param decimales
	 * @return en String EBCDIC
	 */
	public static String formatEBCDIC(int value, int longitud, int decimales) {
		return formatEBCDIC(Double.valueOf(value).doubleValue(), longitud, decimales);
	}

	/**
	 * @param value
	 * @param longitud
	 * @param decimales
	 * @return en String EBCDIC
	 */
	public static String formatEBCDIC(float value, int longitud, int decimales) {
		return formatEBCDIC(Double.valueOf(value).doubleValue(), longitud, decimales);
	}

	/**
	 * @param value
	 * @param longitud
	 * @param decimales
	 * @return en String EBCDIC
	 */
	public static String formatEBCDIC(Integer value, int longitud, int decimales) {
		return formatEBCDIC(value.doubleValue(), longitud, decimales);
	}

	/**
	 * @param value
	 * @param longitud
	 * @param decimales
	 * @return en String EBCDIC
	 */
	public static String formatEBCDIC(Float value, int longitud, int decimales) {
		return formatEBCDIC(value.doubleValue(), longitud, decimales);
	}

	/**
	 * @param value
	 * @param longitud
	 * @param decimales
	 * @return en String EBCDIC
	 */
	public static String formatEBCDIC(Double value, int longitud, int decimales) {
		return formatEBCDIC(value.doubleValue(), longitud, decimales);
	}

	/**
	 * @param value
	 * @param longitud
	 * @param decimales
	 * @return en String EBCDIC
	 */
	public static String formatEBCDIC(String value, int longitud, int decimales) {
		return formatEBCDIC(Double.valueOf(value), longitud, decimales);
	}

	/**
	 * @param value
	 * @param longitud
	 * @param decimales
	 * @return en String EBCDIC
	 */
	public static String formatEBCDIC(double value, int longitud, int decimales) {
		StringBuffer mascara;
		boolean negativo = value < 0.0d;
		double absValue = Math.abs(value);  // Valor sin signo; el signo se codifica en el ultimo caracter

		mascara = new StringBuffer(0);

		for (int idx = 0; idx < longitud + (decimales > 0 ? 1 : 0); idx++) {
			// The point goes at index longitud - decimales; for longitud 5 and decimales 2 the
			// mask is "###.##", six characters, since the point is an extra slot.
			if (decimales == 0 || idx != longitud - decimales) { // Si decimales es 0 o si aun no hemos llegado a los decimales ...
				mascara.append("#");
			} else {
				mascara.append(".");
			}
		}

		StringBuffer salida2 = new StringBuffer(format(absValue, mascara.toString()));

		if (decimales > 0) {
			// Under the default locale the decimal separator is a comma, and removing the last
			// comma leaves the implied-decimal digits only, so 12.34 becomes "1234".
			salida2.deleteCharAt(salida2.lastIndexOf(","));
		}

		// Poner el ultimo caracter el negativo
		if (negativo) {
			// The last character is always a digit at this point, so it can index the suffix
			// table; -12.34 ends in 4 and that digit is replaced by the table entry at index 4.
			int ultimaciffra = Integer.valueOf(salida2.substring(salida2.length() - 1)).intValue();
			salida2 = salida2.deleteCharAt(salida2.length() - 1).append(cNEG_SUFFIX.substring(ultimaciffra, ultimaciffra + 1));
		}

		// Pads on the left with zeros up to longitud; a longer result keeps only its rightmost
		// longitud characters.
		return alignRight(salida2.toString(), longitud).replace(' ', '0');
	}

	/**
	 * Wrap text into list of string buffers of at most "length" chars.
	 *
	 * @param text
	 * @param length
	 * @return
	 */
	public static final List<String> wrapLine(String text, int length) {
		List<String> list = new ArrayList<String>();
		String current = text.toString();
		while (current.length() > 0) {

			// Text starting with "<" is never wrapped and is added whole as the last entry.
			if (current.length() <= length || current.trim().startsWith("<")) {
				list.add(current.trim());
				break;
			} else {
				String subLine = align(current, length, nLEFT_ALIGN, false);
				// Without filling, align returns exactly the text before the break, so its length
				// is where the remaining text starts.
				current = current.substring(subLine.length());
				list.add(subLine.trim());
			}
		}
		return list;
	}

	/**
	 * Lee todas las lineas del stream (sin saltos de linea) y cierra el stream.
	 *
	 * @param is
	 * @return el contenido leido
	 */
	public static final String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
