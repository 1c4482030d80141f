/*
 * Finds phone numbers in free text and turns them into tel: URIs. findPhoneNumber looks for a
 * digit or '+', tries candidate lengths from longest to shortest and checks each one with
 * isPhoneNumber. toTelUri then strips the formatting from a matched number.
 */
package unnamed;

public final class PhoneNumbers {
   /**
    * Accepts 7 to 18 characters holding 7 to 13 digits, starting with a digit or '+' and followed
    * only by digits, spaces, hyphens and parentheses; e.g. "+1 (555) 123-4567" has 17 chars and 11
    * digits and passes.
    */
   public static boolean isPhoneNumber(String token) {
      if(token.length() < 7) {
         return false;
      } else if(token.length() > 18) {
         return false;
      } else {
         int digits = 0;

         for(int i = 0; i < token.length(); ++i) {
            if(Character.isDigit(token.charAt(i))) {
               ++digits;
            }
         }

         char first;
         if(digits < 7) {
            return false;
         } else if(digits > 13) {
            return false;
         } else if(!Character.isDigit(first = token.charAt(0)) && first != 43) {
            return false;
         } else {
            for(int i = 1; i < token.length(); ++i) {
               if("0123456789 -()".indexOf(token.charAt(i)) == -1) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * For example, "+1 (555) 123" becomes "tel:+1555123".
    */
   public static String toTelUri(String phone) {
      StringBuffer result = new StringBuffer(phone);

      // the first character is kept so a leading '+' survives
      for(int i = phone.length() - 1; i > 0; --i) {
         if(!Character.isDigit(result.charAt(i))) {
            result.deleteCharAt(i);
         }
      }

      return "tel:" + result.toString();
   }

   /**
    * Returns the start and exclusive end of the first match at or after from, or null when there
    * is none.
    */
   public static int[] findPhoneNumber(String body, int from) {
      if(from >= body.length()) {
         return null;
      } else {
         for(int i = from; i < body.length(); ++i) {
            char first;
            if(Character.isDigit(first = body.charAt(i)) || first == 43) {
               // index of the first line break, tab or no-break space at or after i, -1 if none
               int pos = i;
               int lineEnd;
               while(true) {
                  if(pos >= body.length()) {
                     lineEnd = -1;
                     break;
                  }

                  char ch;
                  if((ch = body.charAt(pos)) == 13 || ch == 10 || ch == 9 || ch == 160) {
                     lineEnd = pos;
                     break;
                  }

                  ++pos;
               }

               int endBound = 18;
               if(lineEnd != -1) {
                  if(lineEnd < 7) {
                     continue;
                  }

                  if(lineEnd < 18) {
                     endBound = lineEnd;
                  }
               }

               // Longest first, so the widest valid span wins; e.g. in "call 5551234567." at i 5,
               // every longer candidate ends in '.' and fails, and length 10 returns {5, 15}.
               for(int length = endBound; length >= 7; --length) {
                  int end = Math.min(i + length, body.length());
                  String candidate = body.substring(i, end);
                  // At either edge of the text, the neighbour counts as the non-digit 'a';
                  // neighbours that are digits reject the span, so it is never cut out of a longer
                  // digit run.
                  char leftContext = i - 1 >= 0?body.charAt(i - 1):'a';
                  char rightContext = end < body.length()?body.charAt(end):'a';
                  if(isPhoneNumber(candidate) && !Character.isDigit(leftContext) && !Character.isDigit(rightContext)) {
                     return new int[]{i, end};
                  }
               }
            }
         }

         return null;
      }
   }
}
