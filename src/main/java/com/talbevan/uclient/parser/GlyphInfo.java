package com.talbevan.uclient.parser;

/**
 * A token: its code and precedence, with optional text and line number. The two-argument constructor
 * leaves text null and line 0.
 */
public class GlyphInfo {

	public String text;
	public int code, precedence;
	public int flags = 0;
	private int line;

	public GlyphInfo(final int code, final int precedence) {
		this.code = code;
		this.precedence = precedence;
	}

	public GlyphInfo(final String str, final int code, final int precedence, final int line) {
		this.text = str;
		this.code = code;
		this.precedence = precedence;
		this.line = line;
	}

	/**
	 * Fixed value for each listed punctuation char, and -1 for any other. '{' has a code but no
	 * precedence here.
	 */
	public static int precedenceOf(final char ch) {
		switch (ch) {
			case '!':return 100;
			case '%':return 90;
			case '(':return 20;
			case ')':return 30;
			case '+':return 80;
			case '-':return 80;
			case '*':return 90;
			case '.':return 110;
			case ',':return 30;
			case '/':return 90;
			case ';':return 30;
			case '~':return 100;
			case '[':return 20;
			case ']':return 30;
			case '<':return 60;
			case '>':return 60;
			case '=':return 35;
			case '&':return 50;
			case '|':return 40;
			case '^':return 75;
			case '}':return 10;
		}
		return -1;
	}

	/**
	 * Fixed code for each listed punctuation char, and -1 for any other.
	 */
	public static int codeOf(final char ch) {
		switch (ch) {
			case '!':return 10;
			case '%':return 6;
			case '(':return 25;
			case ')':return 103;
			case '+':return 2;
			case '-':return 3;
			case '*':return 4;
			case '.':return 23;
			case '/':return 5;
			case ',':return 101;
			case '[':return 24;
			case ']':return 104;
			case '{':return 26;
			case '}':return 105;
			case ';':return 102;
			case '<':return 9;
			case '>':return 8;
			case '=':return 7;
			case '&':return 15;
			case '~':return 40;
			case '|':return 16;
			case '^':return 43;
		}
		return -1;
	}

	public int getLine() {
		return line;
	}
}
