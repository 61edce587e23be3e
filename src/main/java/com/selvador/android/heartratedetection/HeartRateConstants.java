/*
 * Shared constants for decoding strap pulses: sixteen strap codes, with NO_CODE as the unpaired
 * value; gap widths in seconds for the row and column part of each code and their matching
 * tolerance; and bounds on plausible beats per minute.
 */
package com.selvador.android.heartratedetection;

public interface HeartRateConstants {
	byte CODE_00 = 0x00;
	byte CODE_01 = 0x01;
	byte CODE_02 = 0x02;
	byte CODE_03 = 0x03;
	byte CODE_04 = 0x04;
	byte CODE_05 = 0x05;
	byte CODE_06 = 0x06;
	byte CODE_07 = 0x07;
	byte CODE_08 = 0x08;
	byte CODE_09 = 0x09;
	byte CODE_10 = 0x0A;
	byte CODE_11 = 0x0B;
	byte CODE_12 = 0x0C;
	byte CODE_13 = 0x0D;
	byte CODE_14 = 0x0E;
	byte CODE_15 = 0x0F;
	byte NO_CODE = 0x10;
	
	double CODE_ERROR = 0.003;

	double ROW_CODE_00 = 0.05;
	double ROW_CODE_01 = 0.06;
	double ROW_CODE_02 = 0.07;
	double ROW_CODE_03 = 0.04;

	double COLUMN_CODE_00 = 0.08;
	double COLUMN_CODE_01 = 0.1;
	double COLUMN_CODE_02 = 0.12;
	double COLUMN_CODE_03 = 0.14;
	
	int MIN_HEART_RATE = 30;
	int MAX_HEART_RATE = 240;
	

}
