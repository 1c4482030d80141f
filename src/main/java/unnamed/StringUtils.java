package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtils {	
	private StringUtils() {
	}
			
	public static final String encodeBase64(String s) {
		final String base64="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		
		final int length=s.length();
		int totalLength=((length+2)/3)<<2;
		final char[] result=new char[totalLength];
		
		int index=0;
		int outputIndex=0;
		
		while (index<length) {
			boolean char0,char1;
		
			char0=char1=false;
			int i1=(0xff&s.charAt(index))<<8;
			
			if (index+1<length) {
				char0=true;								
				i1|=0xff&s.charAt(index+1);
			}
			
			int i2=i1<<8;
			
			if (index+2<length) {
				char1=true;				
				i2|=0xff&s.charAt(index+2);
			}
			
			result[outputIndex+3]=base64.charAt(char1?i2&0x3f:0x40); i2>>=6;			
			result[outputIndex+2]=base64.charAt(char0?i2&0x3f:0x40); i2>>=6;
			result[outputIndex+1]=base64.charAt(i2&0x3f); i2>>=6;
			result[outputIndex]=base64.charAt(i2&0x3f);
			index+=3;
			outputIndex+=4;
		}
		
		return new String(result);
	}	
	
	public static StringBuffer toUtf8(StringBuffer s) {			
	   final int length = s.length();
	   final StringBuffer result = new StringBuffer(length);
	   
	   for(int i = 0; i < length; i++) {
		   final char c = s.charAt(i);

		   if((c >= '\u0001') && (c <= '\u007F'))
		   {
		       result.append(c);
		   }

		   if(((c >= '\u0080') && (c <= '\u07FF')) || (c == '\u0000')) {
		       int nextShort = (0xC0|((0x1F)&(c >> 6)));
		       result.append((char)nextShort);
		       nextShort = (0x80|(0x3F&c));
		       result.append((char)nextShort);
		   }

		   if((c >= '\u0800') && (c <= '\uFFFF'))
		   {
		       int nextShort = (0xE0 | (0xF & (c >> 12)));
		       result.append((char)nextShort);
		       nextShort = (0x80|0x3F&(c >> 6));
		       result.append((char)nextShort);
		       nextShort = (0x80|(0x3F&c));
		       result.append((char)nextShort);
		   }
	   }
	   
	   return result;
	}

	public static ByteArrayOutputStream decodeBase64(String src) {
        int numPadChars = 0;
        int i = 1;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        
        for (int j = 0; j < src.length(); j++) {
            char c = src.charAt(j);
            int b = -1;
            
            if ((c > '@') && (c < '[')) {
                b = c - 65;
            } 
            else if ((c > '`') && (c < '{')) {
                b = 26 + (c - 'a');
            }
            else if ((c > '/') && (c < ':')) {
                b = 52 + (c - '0');
            }
            else if (c == '+') {
                b = 62;
            }
            else if (c == '/') {
                b = 63;
            }
            else if (c == '=') {
                b = 0;
                numPadChars++;
            }
            else if (c == '<') {
                break;
            }

            if (b >= 0) {
                i = (i << 6) + b;
            }

            if (i >= 0x1000000 ) {
                bos.write((i >> 16) & 0xff);
                if (numPadChars < 2) {
                    bos.write((i >> 8) & 0xff);
                }
                if (numPadChars == 0) {
                    bos.write(i & 0xff);
                }
                i = 1;
            }
        }
        try{
            bos.close();
        }
        catch(Exception e){
        }
        return bos;
    }
	
	public static String toUtf8String(String s) {
		return toUtf8(new StringBuffer(s)).toString();
	}
	
	public static String toLowerCase(String s) {
		final StringBuffer sb=new StringBuffer(s);
		final int length=sb.length();
		
		for (int i=0; i<length; i++) {			
			char c=sb.charAt(i);
			
			if ((c>0x40) && (c<0x5b)) c+=0x20;			
			if ((c>0x40f) && (c<0x430)) c+=0x20;
			
			sb.setCharAt(i,c);
		}
		
		return sb.toString();
	}
	
    public static String truncate(String s, int maxWidth, Font font) {
    	return truncateWithSuffix(s,"","...",maxWidth,font);
    }
    
    public static String truncateWithSuffix(String s, String suffix, String ellipsis, int maxWidth, Font font) {
    	if (font.stringWidth(new StringBuffer().append(s).append(suffix).toString())<=maxWidth) {
    		return new StringBuffer().append(s).append(suffix).toString();
    	}
    	
    	final int length=s.length();
    
		int d0=0,d1=length;
		
		String result=s;
		
		// binary search for the longest prefix that fits
		while (d1-d0>1) {		
			
			int center=(d1+d0)/2;
			
			result=new StringBuffer().append(s.substring(0,center)).append(ellipsis).append(suffix).toString();
			
			int sw=font.stringWidth(result);
				   
			if (sw<=maxWidth) {
				d0=center;
			} else {
				d1=center;
			}
		}
		// the last probe may not fit: the longest prefix that fits is d0
		result=new StringBuffer().append(s.substring(0,d0)).append(ellipsis).append(suffix).toString();
    	
    	return result;
    }	
    
    public static char toKeypadDigit(char c) {
		for (int i=0; i<MultiTapInputField.multiTapTable.length-1; i++) {
			final String[] symbols=MultiTapInputField.multiTapTable[i];
			
			for (int ii=0; ii<symbols.length; ii++) {
				if (symbols[ii].indexOf(c)>=0) return (char)('0'+ii);
			}
		} 
		
		return '0';
    }
	
	public static int wrapText(String text, Font font, Vector result, int maxWidth) {
		final StringBuffer pendingLine=new StringBuffer();
		int ii=0;
		int wordLength=-1;
		int maxLineWidth=0;
		int lineWidth=0;
		boolean lineComplete=false;
				
		text=new StringBuffer().append(text).append('\n').toString();
				
		while (ii<text.length()) {
			final char c=text.charAt(ii);
			
			boolean wordDelimiter=(" .,-=/\\;:+*()[]<>~!@#%^_&".indexOf(c)>=0);			
			final int cw=font.charWidth(c);
			
			if ((lineWidth+cw)>maxWidth) lineComplete=true;
			if (c=='\n') { lineComplete=true; wordLength=-1; ii++; }
			
			if (lineComplete && wordDelimiter) {
				pendingLine.append(c);
				lineWidth+=cw;
				ii++;
			}
			
			if ((lineComplete && (wordLength>0))) {
				ii-=(pendingLine.length()-wordLength);
				pendingLine.setLength(wordLength);
			}
			
			if (lineComplete) {
				final String ss=pendingLine.toString();
				result.addElement(ss);
				
				pendingLine.setLength(0);
				wordLength=-1; 
				
				final int ssw;
				if ((ssw=font.stringWidth(ss))>maxLineWidth) maxLineWidth=ssw;
				
				lineWidth=0; lineComplete=false;
			}
			else {
				lineWidth+=cw;
				pendingLine.append(c);
				if (wordDelimiter) wordLength=pendingLine.length();
				ii++;
			}
		}
		
		return maxLineWidth;
	}
	
	public static String stripHtml(String src) {
		if (src==null) return "";		
		final StringBuffer result=new StringBuffer();
		StringBuffer sb=new StringBuffer();		
		boolean capture=false;
		
		for (int i=0; i<src.length(); i++) {			
			final char c=src.charAt(i);
			
			if ((c=='<') && (!capture)) { capture=true; continue; }
			if ((c=='>') && (capture)) { 				
				capture=false;				
				final String tag=sb.toString().trim();
				
				if (tag.startsWith("br") || tag.startsWith("hr")) {
					result.append("\n");
				}
				
				sb=new StringBuffer();
				continue;
			}
			
			if (capture) sb.append(c);
			else result.append(c);
		}
		
		return result.toString();
	}
	
    public static String formatSize(int size) {
		String len="";
		
		if (size<1024) {
			len=new StringBuffer().append("").append(size).append(" ").append(ResourceStrings.bytes).toString();
		} else {
			if (size<102400) {
				len=new StringBuffer().append("").append((size+1)/1024).append(" ").append(ResourceStrings.kilobytes).toString();
			} else {
				if (size<1048576) {
					len=new StringBuffer().append("").append(10*(size/10240)).append(" ").append(ResourceStrings.kilobytes).toString();
				} else {
					if (size<10485760) {
						int p=size/1048576;
						int w=(size-(p<<10<<10))/104858;					
						len=new StringBuffer().append("").append(p).append(".").append(w).append(" ").append(ResourceStrings.megabytes).toString();
					} else {
						if (size<104857600) {
							len=new StringBuffer().append("").append(size/1048576).append(" ").append(ResourceStrings.megabytes).toString();
						} else {
							if (size<1073741824) {
								len=new StringBuffer().append("").append(10*(size/10485760)).append(" ").append(ResourceStrings.megabytes).toString();
							} else {
								len=new StringBuffer().append("").append(size/1073741824).append(" ").append(ResourceStrings.gigabytes).toString();
							}
						}
					}
				}
			}
		}
		
		return len;
	}    
	
	public static String padTwoDigits(int value) {
		return (value<10)?new StringBuffer().append("0").append(value).toString():String.valueOf(value);
	}
}
