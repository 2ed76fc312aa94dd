/*
 * Static helpers that turn bytes into unsigned or signed integers and uppercase hex text and back,
 * and that split or slice byte arrays. The 16-bit and 32-bit helpers read their byte arguments as
 * unsigned with a 0xff mask before shifting. The hex-parsing path goes through convertCharToByte,
 * and printing goes through convertByteToString. The only shared state is the storage path fixed
 * at class load, which writeStr uses to append timestamped lines to a text file.
 */
package com.mt.sdk.tools;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MTTools {




	/**
	 * Evaluated once when the class initializes and used by writeStr as the target directory.
	 */
	private final static String file_path = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	public static void arraycopy(Object src, int srcPos, Object dest,
			int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}


	/**
	 * A null on either side gives false, even when both are null, whereas Arrays.equals alone
	 * would return true for two nulls.
	 */
	public static boolean bytesEquals(byte[] pFirstBytes, byte[] pSecondBytes) {
		if (pFirstBytes == null || pSecondBytes == null) {
			return false;
		}

		return Arrays.equals(pFirstBytes, pSecondBytes);
	}

	/**
	 * Keeps only bits 8 to 15, so 0x1234 gives 0x12 and anything above 16 bits is dropped.
	 */
	public static byte converHiUint16(int pData) {
		return (byte) ((pData & 0xff00) >> 8);
	}

	/**
	 * Keeps only the low 8 bits, so 0x1234 gives 0x34.
	 */
	public static byte converLoUint16(int pData) {
		return (byte) ((pData & 0x00ff) >> 0);
	}

	/**
	 * Groups the 16 bytes 4-2-2-2-6 in array order into the 8-4-4-4-12 hex-digit layout, and
	 * returns null for null or any other length.
	 */
	public static String converUUIDByteToString(byte[] pUUIDBytes) {
		if (pUUIDBytes == null || pUUIDBytes.length != 16) {
			return null;
		}

		return convertByteToString(pUUIDBytes[0])
				+ convertByteToString(pUUIDBytes[1])
				+ convertByteToString(pUUIDBytes[2])
				+ convertByteToString(pUUIDBytes[3])
				+ "-"
				+ convertByteToString(pUUIDBytes[4])
				+ convertByteToString(pUUIDBytes[5])
				+ "-"
				+ convertByteToString(pUUIDBytes[6])
				+ convertByteToString(pUUIDBytes[7])
				+ "-"
				+ convertByteToString(pUUIDBytes[8])
				+ convertByteToString(pUUIDBytes[9])
				+ "-"
				+ convertByteToString(pUUIDBytes[10])
				+ convertByteToString(pUUIDBytes[11])
				+ convertByteToString(pUUIDBytes[12])
				+ convertByteToString(pUUIDBytes[13])
				+ convertByteToString(pUUIDBytes[14])
				+ convertByteToString(pUUIDBytes[15]);
	}

	/**
	 * A negative byte is shifted by 256 to its unsigned value, so -1 becomes 255 and "FF". Only 0
	 * to 15 need the leading zero, and negatives always land at 128 or above.
	 */
	public static String convertByteToString(byte pValue) {
		int temp = pValue;
		if (temp < 0) {
			temp = 256 + temp;
		} else if (temp <= 0x0f) {
			return "0" + Integer.toString(temp, 16).toUpperCase();
		}

		return Integer.toString(temp, 16).toUpperCase();
	}

	/**
	 * Every byte, including the last, is followed by a space, and an empty array gives "".
	 */
	public static String convertBytearrayToString(byte[] pValues) {
		if (pValues == null) {
			return null;
		}

		String res = "";

		for (int i = 0; i < pValues.length; i++) {
			res += convertByteToString(pValues[i]) + " ";
		}

		return res;
	}

	/**
	 * Invalid input returns 0, which cannot be told apart from "00". For 'a' and '5', the high
	 * nibble is 10*16=160, which is stored in the byte as -96 and then ORed with 5 to give 0xA5.
	 */
	public static byte convertCharToByte(char pCharacterH, char pCharacterL) {
		boolean H_VALIDATION = ((pCharacterH <= '9' && pCharacterH >= '0')
				|| (pCharacterH <= 'f' && pCharacterH >= 'a') || (pCharacterH <= 'F' && pCharacterH >= 'A'));

		boolean L_VALIDATION = ((pCharacterL <= '9' && pCharacterL >= '0')
				|| (pCharacterL <= 'f' && pCharacterL >= 'a') || (pCharacterL <= 'F' && pCharacterL >= 'A'));

		if (!H_VALIDATION || !L_VALIDATION) {
			return 0;
		}

		byte tempH = (byte) (pCharacterH <= '9' && pCharacterH >= '0' ? (pCharacterH - '0')
				: (Character.toUpperCase(pCharacterH) - 'A' + 10));
		byte tempL = (byte) (pCharacterL <= '9' && pCharacterL >= '0' ? (pCharacterL - '0')
				: (Character.toUpperCase(pCharacterL) - 'A' + 10));
		tempH *= 0x10;
		tempH &= 0xff;

		tempL &= 0xff;

		return (byte) (tempH | tempL);
	}

	public static byte convertIntToByte(int pValue) {
		return (byte) (pValue & 0xff);
	}

	/**
	 * Reads the value as two's complement, so 0xFF, 0xFE gives 65534 and then -2.
	 */
	public static int convertSint16(byte pHighC, byte pLowC) {
		int tempData = convertUint16(pHighC, pLowC);

		return (tempData >= 0x8000 ? tempData - 0x10000 : tempData);
	}

	/**
	 * Non-hex characters are skipped one at a time. A hex digit whose follower is missing or
	 * non-hex gets '0' as its low digit and still uses up two characters, so "1 2" gives 0x10 and
	 * then 0x20.
	 */
	public static byte[] convertStringToByteArray(String pValues) {
		if (pValues == null) {
			return null;
		}

		String tempValues = pValues.toUpperCase();

		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		int i = 0;

		while (i < tempValues.length()) {
			char tempH = tempValues.charAt(i);

			if ((tempH <= '9' && tempH >= '0')
					|| (tempH <= 'F' && tempH >= 'A')) {
				char tempL = '0';

				if ((i + 1) < tempValues.length()) {
					tempL = tempValues.charAt(i + 1);

					if (!((tempL <= '9' && tempL >= '0') || (tempL <= 'F' && tempL >= 'A'))) {
						tempL = '0';
					}
				}

				i += 2;

				temp.write(convertCharToByte(tempH, tempL));
			} else {
				i++;
			}
		}

		return temp.toByteArray();
	}

	/**
	 * Big-endian, so 0x12, 0x34 gives 0x1234, and the masks stop sign extension.
	 */
	public static int convertUint16(byte pHighC, byte pLowC) {
		int temp = 0;
		temp |= (pHighC & 0xff);
		temp <<= 8;

		temp |= (pLowC & 0xff);

		return temp;
	}

	// Little-endian: pChar0 is the lowest byte, pChar3 the highest
	public static int convertUint32(byte pChar0, byte pChar1, byte pChar2,
			byte pChar3) {
		// Built from pChar3 downward, shifting 8 bits per step, so 0x78,0x56,0x34,0x12 gives
		// 0x12345678. A pChar3 of 0x80 or more makes the int negative.
		int temp0 = 0;
		temp0 |= (pChar3 & 0xff);

		int temp1 = 0;
		temp1 |= (pChar2 & 0xff);
		temp1 |= (temp0 << 8);

		int temp2 = 0;
		temp2 |= (pChar1 & 0xff);
		temp2 |= (temp1 << 8);

		int temp3 = 0;
		temp3 |= (pChar0 & 0xff);
		temp3 |= (temp2 << 8);

		return temp3;
	}

	public static int convertUint8(byte pData) {
		int res = 0;
		// Maps -1 to 255, so the result is always 0 to 255.
		res |= (pData & 0xff);

		return res;
	}

	/**
	 * Full chunks come first and any remainder forms a shorter last chunk, so 10 bytes with size 4
	 * give 4, 4, 2. A size of 0 throws ArithmeticException.
	 */
	public static List<byte[]> cutLongDatasToShort(byte[] pDatas,
			final int pShortSize) {
		List<byte[]> res = new ArrayList<byte[]>();

		for (int i = 0; i < pDatas.length / pShortSize; i++) {
			byte[] temp = new byte[pShortSize];

			for (int j = 0; j < (pShortSize); j++) {
				temp[j] = pDatas[i * pShortSize + j];
			}

			res.add(temp);
		}

		if (pDatas.length % pShortSize != 0) {
			int tempStart = pDatas.length / pShortSize * pShortSize;
			byte[] temp = new byte[pDatas.length % pShortSize];

			for (int i = 0; i < pDatas.length % pShortSize; i++) {
				temp[i] = pDatas[tempStart + i];
			}

			res.add(temp);
		}

		return res;
	}

	/**
	 * pEnd must be a valid index. Copies from pStart up to but not including the first pEndKey, or
	 * through pEnd if none is found, so {1,2,0,3} from 0 to 3 with key 0 gives {1,2}.
	 */
	public static byte[] getUsefulByteArray(byte[] pValues, int pStart,
			int pEnd, byte pEndKey) {
		if (pValues == null || (pValues.length - 1 < pEnd)
				|| (pValues.length - 1 < pStart) || (pStart > pEnd)) {
			return null;
		}

		int temp = pStart;

		while (temp <= pEnd && pValues[temp] != pEndKey) {
			temp++;
		}

		byte[] res = new byte[temp - pStart];

		arraycopy(pValues, pStart, res, 0, temp - pStart);

		return res;

	}


	public static void logout(String pLog) {
		System.out.println(pLog);
	}

	public static byte[] subBytes(byte[] pSrcBytes, int pOffset, int pTargetLen) {
		if (pSrcBytes == null) {
			return null;
		}

		// A range that ends exactly at the array length is allowed, and anything past it gives
		// null.
		if ((pOffset + pTargetLen) > pSrcBytes.length) {
			return null;
		}

		byte[] res = new byte[pTargetLen];

		System.arraycopy(pSrcBytes, pOffset, res, 0, pTargetLen);

		return res;
	}

	/**
	 * Opens the file in append mode, so lines build up across calls, and each line ends with CRLF.
	 * IO errors are printed and not rethrown.
	 */
	private static void writeStr(String pValues) {
		File tFile = new File(file_path, "MTBeacon.txt");

		String strFormat = "yyyy\u5e74MM\u6708dd\u65e5    HH:mm:ss  ";
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
		Date da = new Date(System.currentTimeMillis());
		String datetime = sdf.format(da);

		FileOutputStream fos;

		try {
			fos = new FileOutputStream(tFile, true);
			OutputStreamWriter out = new OutputStreamWriter(fos);

			datetime += "    ";

			out.write(datetime + pValues + "\r\n");

			out.flush();
			out.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
}
