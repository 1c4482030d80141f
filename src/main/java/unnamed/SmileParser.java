package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class SmileParser implements Callback {

	public Vector /* string */ smiles;

	// Trie of smiles and of the invisible control sequences that switch
	// formatting modes. A node's value is the smile index or a formatting code.
	private TrieNode root;

	// Smile icons used by the text flows.
	private Icon ICON = Icons.getInstance();
	private boolean word_wrap;

	// Current max pixel width that is allowed to be in a word_wrap per line in
	// a text flow.
	public int maxWidth;

	private SmileParser(String path) {
		smiles = new Vector();
		root = new TrieNode();

		try {
			// Each line holds tab separated variants of one smile. All of them map
			// to the line's index; the first one is added to the smiles list.
			int idx = 0;
			int c;
			boolean lineStarted = false;
			boolean newLine = false;
			InputStream smileInput = getClass().getResourceAsStream(path);
			StringBuffer dataBuffer = new StringBuffer(10);
			boolean firstVariant = true;

			while ((c = smileInput.read()) >= 0) {
				switch(c) {
					case '\r':
					case '\n':
						if (!lineStarted) {
							break;
						}
						newLine = true;
						// fall through
					case '\t':
						String text = dataBuffer.toString();
						if (firstVariant) {
							smiles.addElement(text);
						}

						addSmile(text, idx);
						dataBuffer.setLength(0);
						firstVariant = false;
						break;
					default:
						dataBuffer.append((char)c);
						lineStarted = true;
				}

				if (newLine) {
					newLine = lineStarted = false;
					idx++;
					firstVariant = true;
				}
			}
			smileInput.close();
		} catch (Exception e) {
		}

		// Link prefixes.
		addSmile("http://", -2);
		addSmile("https://", -2);
		addSmile("mailto:", -2);

		// Invisible formatting control sequences.
		addSmile("\u0001", 0x04000000);
		addSmile("\u0002", 0x05000000);
		addSmile("\u0003", 0x06000000);
		addSmile("\u0004", 0x01000000);
		addSmile("\u0005", 0x07000000);
		addSmile("\u0006", 0x08000000);
		addSmile("\u0007", 0x03000000);
		addSmile("\08", 0x09000000);
		addSmile("\09", 0x0A000000);
		addSmile("\0A", 0);
		addSmile(":imgicon", 27);
		addSmile(":txticon", 28);
		addSmile(":audioicon", 29);
		addSmile(":arcicon", 30);
		addSmile(":mapicon", 31);
	}

	private void addSmile(String text, int value) {
		TrieNode node = root;
		char c;
		TrieNode next;

		int length = text.length();

		for (int i = 0; i < length; i++) {
			c = text.charAt(i);

			if ((next = node.child(c)) == null) {
				next = new TrieNode();
				node.children.addElement(next);
				node.keys += c;
			}
			node = next;
		}

		node.value = value;
	}

	public static synchronized SmileParser getInstance() {
		if (instance == null) {
			instance = new SmileParser("/smiles.txt");
		}
		return instance;
	}

	private static SmileParser instance;

	// Prepare the item's text to flow on the screen and adding
	// the prepared items into the items vector.
	public final void formatFor(MessageItem mitem, int w) {
		mitem.items = new Vector();
		this.maxWidth = w;

		// The layout itself is run from the callback queue.
		CallbackQueue.getInstance().enqueue(this, mitem);
	}

	public final void invoke(Object item) {
		MessageItem mitem = (MessageItem)item;

		boolean singleLine = mitem.message.expanded;

		// Both the message text and the whole message string are laid out.
		String text;
		String htmlText;

		boolean iconEnabled = AppSettings.getInstance().showSmileys;
		Vector items = mitem.items;

		for (int i = 0; i < 2; i++) {
			text = i == 0 ? mitem.message.title : mitem.message.toString();
			boolean bold = false;

			if (text != null) {
				StringBuffer o = new StringBuffer();

				int[] range;
				String u;
				int index = 0;

				if ((range = PhoneNumbers.findPhoneNumber(text, 0)) == null) {
					u = text;
				} else {
					// Phone numbers are wrapped in \u0007 markers.
					while (range != null) {
						String number = text.substring(range[0], range[1]);
						o.append(text.substring(index, range[0]));
						o.append("\u0007");
						o.append(number);
						o.append("\u0007");
						index = range[1];
						range = PhoneNumbers.findPhoneNumber(text, index);
					}

					o.append(text.substring(Math.min(index, text.length()), text.length()));
					u = o.toString();
				}

				htmlText = u;

				if (mitem.message.type != 2) {
					// Prefix with the message time in a color depending on the direction.
					String color = "ff0000";
					if (mitem.message.type == 1) {
						color = "0000ff";
					}
					StringBuffer tmp = new StringBuffer("\u0004").append(color);
					tmp.append('<').append(TimeUtil.formatHourMinute(mitem.message.timestamp)).append('>');

					tmp.append("\u0004").append("000000");
					htmlText = tmp.toString() + htmlText;
				}

				layoutText(wrapMapLinks(htmlText), 0, bold, iconEnabled, singleLine, items, mitem, null);
			}
		}
	}

	private static String wrapMapLinks(String text) {
		StringBuffer out = new StringBuffer();

		String txt;
		int spi;
		int idx = 0, tmp;

		while ((spi = text.indexOf("http://mobile.maps.yandex.net")) != -1) {
			// This is for catching the location desc properly.
			String search = ResourceStrings.coordinatesSentShort;

			if ((tmp = (text.indexOf(search))) != -1 && tmp < spi) {
				idx = tmp + search.length();
				out.append(text.substring(0, idx)).append(" ");
			} else {
				out.append(text.substring(0, spi));
			}

			text = text.substring(spi);
			spi = text.indexOf(' ');

			char[] spaces = {' ', '\t', '\r', '\n', (char)0xA0};

			// The link ends at the nearest whitespace character.
			for (int i = 0; i < spaces.length; i++) {
				if ((idx = text.indexOf(spaces[i])) != -1) {
					if (spi == -1 || idx < spi) {
						spi = idx;
					}
				}
			}

			if (spi == -1) {
				spi = text.length();
			}

			txt = text.substring(0, spi);
			text = text.substring(spi);

			out.append(":mapicon");
			out.append("\08");
			out.append(extractDesc(txt));
			out.append("\08");

			out.append("\09");
			out.append(txt);
			out.append("\09");
		}

		out.append(text);
		return out.toString();
	}

	public static String extractDesc(String txt) {
		String desc = "";
		int p, q;

		if ((p = txt.indexOf("desc=")) != -1) {
			// The description runs up to the next '&' or the end of the url.
			q = txt.indexOf('&', p + "desc=".length());
			if (q == -1) {
				q = txt.length();
			}
			desc = UrlCodec.decode(txt.substring(p + "desc=".length(), q));
		}
		return desc;
	}

	// This is meant to perform a layout() operation on the normal text buffer
	// that may contain ASCII smiles, color identifiers etc. layoutText
	// also performs the word-wrapping, and text wrapping, with the given params.
	public final void layoutText(String text, int color, boolean bold,
			boolean iconState, boolean singleLine, Vector items, ToggleListener callback,
			Vector icons) {
		int p0 = 0;

		// Layouting stuff:
		int c, p, oldp, dx;
		StringBuffer word = new StringBuffer();
		StringBuffer linkTarget = null;

		int spi = 0;
		boolean hyperlink = false;
		boolean isHighlighted = false;
		boolean isHidden = false;
		boolean isLineToggleActive = false, italic = false;

		// Current text width for line breaking.
		int textWidth = 0 /* width used on the current line */
				,wordWidth = 0 /* cumulative width of the word */;

		TextFlow flow = null;

		TrieNode node;

		this.word_wrap = AppSettings.getInstance().wordWrap == 1;

		if (text == null) {
			return;
		}

		flow = new TextFlow(ICON);
		items.addElement(flow);

		// Cache the font once per layout pass.
		Font font = FontCache.getMediumPlainFont();
		flow.font = font;

		// Iterative text scanning.
		flow.addColor(color);
		for (p = 0; p < text.length(); p++) {
			node = root;
			c = -1;
			p0 = p;
			oldp = p;

			for (; p < text.length(); p++) {
				char ch = text.charAt(p);

				// Inside a link no smiles are matched; whitespace ends the link.
				if (hyperlink) {
					if (ch == '\t' || ch == '\n' || ch == '\r' || ch == ' ' || ch == 0xA0) {
						hyperlink = false;

						if (spi != p) {
							word.append(text.substring(spi, p));
							spi = p;
							textWidth += wordWidth;
							wordWidth = 0;
						}

						if (word.length() > 0) {
							// The link text is followed by the hidden link target.
							flow.addElement(word.toString());
							flow.addLinkToggle();
							flow.addHiddenToggle();
							flow.addElement(linkTarget.toString());
							flow.addHiddenToggle();
							linkTarget = null;
							isHighlighted = false;
						}
						word.setLength(0);
					}
					break;
				}

				if ((node = node.child(ch)) == null) {
					break;
				}

				if (node.value != -1) {
					c = node.value;
					oldp = p;
				}
			}

			// A link is highlighted up to the next whitespace character.
			if (c == -2 && !isHidden && !isHighlighted) {
				// First 'flush' the current word: add it to the previous layout.
				if (word.length() > 0) {
					flow.addElement(word.toString());
				}
				word.setLength(0);

				flow.addLinkToggle();
				hyperlink = true;
				isHighlighted = true;
				linkTarget = new StringBuffer();
			}

			if (c >= 0 && (iconState || c >= 0x01000000) && (!isHidden || isHidden && c == 0x0A000000)) {
				if (spi != p0) {
					word.append(text.substring(spi, p0));
					textWidth += wordWidth;
					wordWidth = 0;
				}

				if (word.length() > 0) {
					flow.addElement(word.toString());
				}
				word.setLength(0);

				int smileWidth;
				if (c == 27) {
					int imgIdx = parseRadix(text.substring(oldp + 1, Math.min(oldp + 1 + 2, text.length())), 10);
					ChunkedImage chunk = null;

					if (icons != null && imgIdx < icons.size()) {
						chunk = (ChunkedImage)icons.elementAt(imgIdx);
					}

					if (chunk != null && chunk.getImage() != null) {
						smileWidth = chunk.getImage().getWidth();
					} else {
						smileWidth = ICON.tileWidth;
					}
				} else if (c < 0x01000000) {
					smileWidth = ICON.tileWidth;
				} else {
					// Formatting codes take no space.
					smileWidth = 0;
				}

				// Check for a word_wrap.
				if (textWidth + smileWidth > maxWidth) {
					callback.onChanged(false);
					flow = new TextFlow(ICON);
					items.addElement(flow);

					if (singleLine) {
						return;
					}

					flow.textColor = color;
					flow.font = font;

					if (bold) {
						flow.addBoldToggle();
					}

					if (italic) {
						flow.addItalicToggle();
					}

					if (isLineToggleActive) {
						flow.addLineToggle();
					}

					if (isHighlighted) {
						flow.addLinkToggle();
					}

					textWidth = 0;
				}

				if (c == 0x01000000) {
					// Six hex digits of a color follow.
					color = parseRadix(text.substring(oldp + 1, oldp + 7), 16);
					oldp += 6;
					flow.addColor(color);
				} else if (c == 0x07000000) {
					bold = !bold;
					flow.addBoldToggle();
				} else if (c == 0x08000000) {
					italic = !italic;
					flow.addItalicToggle();
				} else if (c == 0x03000000) {
					isLineToggleActive = !isLineToggleActive;
					flow.addLineToggle();
				} else if (c == 0x09000000) {
					isHighlighted = !isHighlighted;
					flow.addLinkToggle();
				} else if (c == 0x0A000000) {
					isHidden = !isHidden;
					flow.addHiddenToggle();
				} else if (c == 27) {
					// Two decimal digits of the image index follow.
					int imgIdx = parseRadix(text.substring(oldp + 1, Math.min(oldp + 1 + 2, text.length())), 10);
					oldp += 2;

					ChunkedImage chunk = null;

					if (icons != null) {
						chunk = imgIdx < icons.size() ? (ChunkedImage)icons.elementAt(imgIdx) : null;
					}

					if (chunk == null || chunk.getImage() == null) {
						flow.addTag(c);
					} else {
						flow.addElement(new ImageListItem(chunk.getImage(), ((Attachment)chunk).title));
					}
				} else if (isHighlighted) {
					flow.addElement(text.substring(p0, oldp + 1));
				} else {
					flow.addTag(c);
				}

				textWidth += smileWidth;
				p = oldp;
				spi = 1 + oldp;

			} else {
				p = p0;
				char ch = text.charAt(p);

				dx = isHidden ? 0 : FontCache.getFont(bold, italic).charWidth(ch);

				if (hyperlink && linkTarget != null) {
					linkTarget.append(ch);
				}

				if (ch != ' ') {
					boolean forceNewline = ch == 0x0A || ch == 13;

					// This Handles single words that do not fit on the screen.
					if (wordWidth + dx > maxWidth || forceNewline) {
						word.append(text.substring(spi, p));
						textWidth += wordWidth;
						wordWidth = 0;
						spi = p;

						if (forceNewline) {
							spi++;
						}
					}

					// Start a new line when the current one is full.
					if (textWidth + wordWidth + dx > maxWidth || forceNewline) {
						flow.addElement(word.toString());

						if (isHighlighted) {
							flow.addLinkToggle();
						}

						word.setLength(0);
						textWidth = 0;

						if (ch == 0xA0) {
							flow.textColor = 0x904090;
						}

						flow = new TextFlow(ICON);
						items.addElement(flow);

						callback.onChanged(false);

						if (singleLine) {
							return;
						}

						flow.textColor = color;
						flow.font = font;

						if (bold) {
							flow.addBoldToggle();
						}

						if (italic) {
							flow.addItalicToggle();
						}

						if (isLineToggleActive) {
							flow.addLineToggle();
						}

						// Propagate this thing also...
						if (isHighlighted) {
							flow.addLinkToggle();
						}
					}
				}

				if (ch == '\t') {
					ch = ' ';
				}
				if (ch < 0x20) {
				} else {
					wordWidth += dx;
				}

				// Every char is a word boundary unless word_wrap is enabled.
				if (" .,-=/\\;:+*()[]<>~!@#%^_&".indexOf(ch) >= 0 || !word_wrap) {
					if (p > spi) {
						word.append(text.substring(spi, p));
					}

					if (ch >= 0x20) {
						word.append(ch);
					}
					// Step one more char to not get the prefix copied.
					textWidth += wordWidth;
					spi = p + 1;
					wordWidth = 0;
				}
			}
		} // end of iteration over chars.

		if (spi != p) {
			word.append(text.substring(spi, p));
		}

		if (word.length() > 0) {
			if (isLineToggleActive) {
				flow.addLineToggle();
			}
			flow.addElement(word.toString());
		}

		if (flow.isEmpty()) {
			items.removeElementAt(items.size() - 1);
		}

		callback.onChanged(true);
	}

	private static int parseRadix(String arg, int radix) {
		int i = 0;
		try {
			i = Integer.parseInt(arg, radix);
		} catch (Exception e) {
		}
		return i;
	}
}
