/*
 * Decides which configured IR protocol a captured timing sequence belongs to, and decodes the
 * protocol's named bit fields along the way. findProtocol runs matchProtocol against every
 * protocol from the setup data and keeps the highest-priority match. tryProtocol tests a single
 * protocol and, on success, logs the decoded values and folds them into masks through
 * computeMasks. All matching reads the shared timings array set through setTimings and writes
 * decoded fields into the values map. There are two strategies: an expanded per-time-unit level
 * view when adjacent bits can merge into one duration, and a direct duration comparison with a
 * ratio-based tolerance otherwise.
 */
package ch.cec.ircontrol.protocol;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base for matchers; a subclass supplies getCode, which is used only when encoding the
 * raw timings for log output.
 */
public abstract class IrProtocolMatcher {

  /**
   * Raw durations alternating mark, space, mark and so on, starting with a mark, as expandLevels
   * assumes; must be set before any matching.
   */
  private int[]    timings;
  /**
   * Decoded fields keyed by the names in the protocol format; three-part fields add a second key
   * ending in "+".
   */
  protected HashMap<String, Integer> values = new HashMap<String, Integer>();
  /**
   * The D, S and F masks are rebuilt by computeMasks from the D/D+, S/S+ and F/F+ entries of
   * values.
   */
  protected int    dMask;
  protected int    sMask;
  protected int    fMask;
  private String    paramString;

  private String deviceName;
  private String codeName;


  public IrProtocolMatcher(String deviceName, String codeName) {
    this.deviceName = deviceName;
    this.codeName = codeName;
  }

  /**
   * Matches pattern entries against expanded levels from index with; positive entries mean mark
   * and negative mean space. An entry above 10 units takes the whole run of that level and accepts
   * up to 70 percent relative error: entry 16 against a run of 9 gives 100*7/16=43, so it is
   * accepted and offset grows by 9. Smaller entries must match exactly that many slots. Returns
   * the number of slots consumed, or -1.
   */
  private int matchRuns(int[] rawData, Boolean[] expanded, int with) {
    int offset = 0;
    for (int i:rawData) {
      if(Math.abs(i) > 10) {
        int j;
        // The empty loop counts consecutive slots of the required polarity and stops at the first
        // level change.
        for(j = 0; i>0?expanded[with+j+offset]:!expanded[with+j+offset]; j++);
        if(100*Math.abs(Math.abs(i) - j)/Math.abs(i) > 70) return -1;
        offset += j;
      }
      else {
        for(int j = 0; j < Math.abs(i); j++) {
          if(!(expanded[with+j+offset] && i > 0) && !(!expanded[with+j+offset] && i < 0)) {
            return -1;
          }
        }
        offset += Math.abs(i);
      }
    }
    return offset;
  }

  /**
   * Null or empty input gives null; otherwise comma-separated integers, and a non-numeric element
   * throws NumberFormatException.
   */
  private int[] parseIntList(String str) {
    if(str == null || str.length()==0) return null;
    String split[] = str.split("[,]");
    int result[] = new int[split.length];
    for(int i = 0; i < split.length; i++) {
      result[i] = Integer.parseInt(split[i]);
    }
    return result;
  }

  // returns 0 on a match, otherwise a code telling where the match failed
  private int matchProtocol(IrProtocol p) {
    // Codes 1 to 9 come from the expanded-level path and 20 to 30 from the duration path; 29 means
    // the timings ran out.
    int timeUnit = (int)p.getTimeUnit();
    // The zero and one patterns are read as two signed unit counts, mark then space or the
    // reverse.
    int[] preamble = parseIntList(p.getZeroPattern());
    int[] preambleMute = parseIntList(p.getOnePattern());
    String [] instructions = p.getFormat().split("[,]");


    // True when a zero bit ends with the same level a one bit starts with. For example, zero
    // "1,-1" and one "-1,1" both have -1 at the inner edge, so adjacent bits can merge into one
    // longer measured duration, and per-unit expansion is needed to split them.
    boolean multiPreamble = preamble[1] > 0 && preambleMute[0] > 0 || preamble[1] < 0 && preambleMute[0] < 0;

    if(multiPreamble) {
      Boolean[] expanded = expandLevels(p, timings);
      if(expanded == null) {
        return 9;
      }
      // The first "*" consumes the lead-in and later ones consume the repeat lead-in; likewise,
      // the first "_" consumes the lead-out and later ones consume the repeat lead-out.
      boolean dataRepeat = false, markRepeat = false;
      int at = 0;

      for(int i = 0; i < instructions.length; i++) {
        String currentInstruction = instructions[i];
        // ";*" starts a new frame, so the next "*" again expects the full lead-in.
        if(currentInstruction.equals(";*")) {
          currentInstruction = "*";
          dataRepeat = false;
        }
        if(currentInstruction.equals("*")) {

          if(!dataRepeat) {
            int[] preamblePart1 = parseIntList(p.getLeadIn());

            int alength = matchRuns(preamblePart1, expanded, at);
            // A zero-length match counts as failure as well as -1.
            if(alength <= 0) return 1;
            at += alength;
          }
          else {
            int[] repeatData = parseIntList(p.getRepeatLeadIn());

            // The repeat lead-in must match slot for slot, with no run tolerance.
            for(int repeat : repeatData) {
              for(int t = 0; t < Math.abs(repeat); t++) {
                if(!(expanded[at+t] && repeat > 0) && !(!expanded[at+t] && repeat < 0)) {
                  return 2;
                }
              }
              at += Math.abs(repeat);
            }
          }
          dataRepeat = true;
        }
        // A field is "name:bits" or "name:bits:shift"; a negative bit count forces MSB-first
        // ordering.
        if(currentInstruction.indexOf(':') >= 0) {
          String[] arg = currentInstruction.split("[:]");
          boolean[] bitfield = new boolean[Math.abs(Integer.parseInt(arg[1]))];

          // Each bit occupies two slots and is recognised only when the zero or one pattern is a
          // ±1 unit pair; anything else fails with 3.
          for(int t = 0; t < Math.abs(Integer.parseInt(arg[1]))*2; t+=2) {
            if(preamble[0]==1 && expanded[at+0] && preamble[1]==-1 && !expanded[at+1]) bitfield[t/2]=false;
            else if(preamble[0]==-1 && !expanded[at+0] && preamble[1]==1 && expanded[at+1]) bitfield[t/2]=false;
            else if(preambleMute[0]==1 && expanded[at+0] && preambleMute[1]==-1 && !expanded[at+1]) bitfield[t/2]=true;
            else if(preambleMute[0]==-1 && !expanded[at+0] && preambleMute[1]==1 && expanded[at+1]) bitfield[t/2]=true;
            else return 3;
            at += 2;
          }
          int workValue;
          // MSB-first puts the first received bit highest. Bits 1,0,1,1 give 0b1011=11 here, while
          // LSB-first gives 0b1101=13.
          if(p.isMsbFirst() || Integer.parseInt(arg[1]) < 0) {
            workValue = 0;
            for(int bit = 0; bit < bitfield.length; bit++) {
              workValue |= (bitfield[bitfield.length-bit-1]?1:0)<<(bit+0);
            }
          }
          else {
            workValue = 0;
            for(int bit = 0; bit < bitfield.length; bit++) {
              workValue |= (bitfield[bit]?1:0)<<(bit+0);
            }
          }
          // A numeric field name is a constant that the decoded bits must equal; any other name is
          // recorded in values.
          if(isInteger(arg[0])) {
            if(Integer.parseInt(arg[0]) != workValue) return 4;
          }
          else {
            values.put(arg[0], workValue);
            // With a shift, a second entry is stored under the name minus its first character plus
            // "+". For "~D:1:5" decoded as 0: "~D"=0, then the bit is flipped to 1 and shifted by
            // 5, giving "D+"=32.
            if(arg.length == 3) {
              if(arg[0].startsWith("~") && arg[1].equals("1")) {
                workValue ^= 0x01;
              }
              workValue <<= Integer.parseInt(arg[2]);
              values.put(arg[0].substring(1)+"+", workValue);
            }
          }
        }

        // Both "_" and "_;*" consume a lead-out; "_;*" then also consumes the repeat lead-in
        // below.
        if(currentInstruction.equals("_") || currentInstruction.equals("_;*")) {
          if(!markRepeat) {
            int[] preamblePart2 = parseIntList(p.getLeadOut());
            int alength = matchRuns(preamblePart2, expanded, at);
            if(alength <= 0) return 5;
            at += alength;
          }
          else {
            int[] repeatData = parseIntList(p.getRepeatLeadOut());

            // Protocols without a repeat lead-out reuse the lead-out for repeats.
            if(repeatData == null) {
              repeatData = parseIntList(p.getLeadOut());
            }
            for(int repeat : repeatData) {
              for(int t = 0; t < Math.abs(repeat); t++) {
                if(!(expanded[at+t] && repeat > 0) && !(!expanded[at+t] && repeat < 0)) {
                  return 6;
                }
              }
              at += Math.abs(repeat);
            }
          }
          markRepeat = true;

        }

        if(currentInstruction.equals("_;*")) {
          // The repeat lead-in is used if present, else the lead-in.
          int[] postamble = parseIntList(p.getRepeatLeadIn());
          if(postamble == null) {
            postamble = parseIntList(p.getLeadIn());
          }

          for(int repeat : postamble) {
            for(int t = 0; t < Math.abs(repeat); t++) {
              if(!(expanded[at+t] && repeat > 0) && !(!expanded[at+t] && repeat < 0)) {
                return 7;
              }
            }
            at += Math.abs(repeat);
          }
        }

        // A bare integer skips that many slots unchecked; "^" skips 8 slots and "(" skips 2.
        if(isInteger(currentInstruction)) {
          at += Math.abs(Integer.parseInt(currentInstruction));
        }
        if(currentInstruction.startsWith("^")) at += 8;
        if(currentInstruction.startsWith("(")) at += 2;
      }
      // Reaching the end of the format is a match, whatever slots remain.
      return 0;
    }

    else {
      // Each pattern's long-to-short ratio times 100 picks the tolerance: the smaller ratio of the
      // two decides. Zero "1,-1" gives 100 and one "1,-3" gives 300; the minimum, 100, is not
      // above 110, so the tolerance is 10 percent.
      int factor1 = Math.max(Math.abs(preamble[0]), Math.abs(preamble[1]))*100/ Math.min(Math.abs(preamble[0]), Math.abs(preamble[1]));
      int factor2 = Math.max(Math.abs(preambleMute[0]), Math.abs(preambleMute[1]))*100/ Math.min(Math.abs(preambleMute[0]), Math.abs(preambleMute[1]));
      int factor = Math.min(factor1, factor2);
      int tolerance;

      if(factor>400) tolerance = 33;
      else if(factor>200) tolerance = 20;
      else if(factor>110) tolerance = 15;
      else tolerance = 10;

      int at = 0;
      boolean dataRepeat = false, markRepeat = false;
      // Each pass walks the whole format once as one frame; dataRepeat and markRepeat stay true,
      // so later passes match repeat lead-ins and lead-outs.
      while(at < timings.length) {

        for(int i = 0; i < instructions.length; i++) {
          String currentInstruction = instructions[i];
          if(currentInstruction.equals(";*")) {
            currentInstruction = "*";
            dataRepeat = false;
          }

          if(currentInstruction.equals("*")) {
            if(!dataRepeat) {
              int[] preamblePart1 = parseIntList(p.getLeadIn());
              int delta;

              // An even-length lead-in is checked pair by pair with matchPair; an odd-length one
              // is checked entry by entry with isClose.
              if(preamblePart1.length%2==0) {
                for(int t = 0; t < preamblePart1.length; t+=2) {
                  int[] a = new int[]{preamblePart1[t], preamblePart1[t+1]};
                  if(!matchPair(timeUnit, a, new int[]{timings[at+t], timings[at+t+1]})) {
                    return 20;
                  }
                }
              }
              else {
                if(preamblePart1 != null) {
                  for(int t = 0; t < preamblePart1.length; t++) {
                    if(!isClose(Math.abs(preamblePart1[t])*timeUnit, timings[at+t], tolerance)) {
                      return 20;
                    }
                  }
                }
              }
              delta = preamblePart1.length;
              at += delta;
            }
            else {
              int[] repeatData = parseIntList(p.getRepeatLeadIn());
              if(repeatData != null) {
                for(int t = 0; t < repeatData.length; t++) {
                  if(!isClose(Math.abs(repeatData[t])*timeUnit, timings[at+t], tolerance)) {
                    return 21;
                  }
                }
                at += repeatData.length;
              }
            }
            dataRepeat = true;
          }

          if(currentInstruction.indexOf(':') >= 0) {
            String[] arg = currentInstruction.split("[:]");
            boolean[] bitfield = new boolean[ Math.abs(Integer.parseInt(arg[1]))];

            for(int t = 0; t < Math.abs(Integer.parseInt(arg[1]))*2; t+=2) {
              int mark, space;
              // When the timings end after a mark, the missing space is taken as one time unit, or
              // 0 if the unit is not positive.
              mark = timings[at];
              if(at+1 < timings.length) {
                space = timings[at+1];
              } else {
                if(timeUnit > 0) {
                  space = timeUnit;
                } else {
                  space = 0;
                }
              }
              at+=2;
              if(matchPair(timeUnit, preamble, new int[]{mark, space})) {
                bitfield[t/2]=false;
              }
              else if (matchPair(timeUnit, preambleMute, new int[]{mark, space})){
                bitfield[t/2]=true;
              }
              else if(space > 0 && i+1 < instructions.length && instructions[i+1].equals("_") && isClose(preamble[0]*timeUnit, mark, tolerance)) {
                bitfield[t/2]=false;
                at--;
              }
              else if(space > 0 && i+1 < instructions.length && instructions[i+1].equals("_") && isClose(preambleMute[0]*timeUnit, mark, tolerance)) {
                bitfield[t/2]=true;
                at--;
              }

              else if (p.getTrailingSpace() > 0 && i==instructions.length-1 && t==(Integer.parseInt(arg[1])-1)*2 && space > Math.abs(preambleMute[1])*timeUnit){
                space = preamble[1]*timeUnit;
                if(matchPair(timeUnit, preamble, new int[]{mark, space})) {
                  bitfield[t/2]=false;
                }
                else if (matchPair(timeUnit, preambleMute, new int[]{mark, space})){
                  bitfield[t/2]=true;
                }
              }
              else {
                return 22;
              }
            }
            int workValue;
            // Same bit ordering rule as in the expanded path, with the branches reversed.
            if(!p.isMsbFirst() && Integer.parseInt(arg[1]) >= 0) {
              workValue = 0;
              for(int bit = 0; bit < bitfield.length; bit++) {
                workValue |= (bitfield[bit]?1:0)<<(bit+0);
              }
            }
            else {
              workValue = 0;
              for(int bit = 0; bit < bitfield.length; bit++) {
                workValue |= (bitfield[bitfield.length-bit-1]?1:0)<<(bit+0);
              }
            }


            if(isInteger(arg[0])) {
              if(Integer.parseInt(arg[0]) != workValue) return 23;
            }
            else {
              values.put(arg[0], workValue);
              if(arg.length == 3) {
                if(arg[0].startsWith("~") && arg[1].equals("1")) {
                  workValue ^= 0x01;
                }
                workValue <<= Integer.parseInt(arg[2]);
                values.put(arg[0].substring(1)+"+", workValue);
              }
            }
          }

          if(currentInstruction.equals("_") || currentInstruction.equals("_;*")) {
            int delta;
            if(!markRepeat) {
              int[] preamblePart2 = parseIntList(p.getLeadOut());
              // An even-length lead-out is stepped over without comparison. In the odd case a
              // mismatch is tolerated when the lead-out has a single entry; at still advances by
              // the full length.
              if(preamblePart2.length%2==0) {
                for(int t = 0; t < preamblePart2.length; t+=2) {
                }
              }
              else {
                if(preamblePart2 != null) {
                  for(int t = 0; t < preamblePart2.length; t++) {
                    if(!isClose(Math.abs(preamblePart2[t])*timeUnit, timings[at+t], tolerance)) {
                      if(preamblePart2.length==1||i == instructions.length) {
                      }
                      else {
                        return 24;
                      }
                    }
                  }
                }
              }
              delta = preamblePart2.length;
            }
            else {
              int[] repeatData = parseIntList(p.getRepeatLeadOut());

              if(repeatData == null) {
                repeatData = parseIntList(p.getLeadOut());
              }

              if(repeatData.length%2==0) {
                for(int t = 0; t < repeatData.length; t+=2) {
                  int[] a = new int[]{repeatData[t], repeatData[t+1]};
                  matchPair(timeUnit, a, new int[]{timings[at+t], timings[at+t+1]});
                }
              }
              else {
                if(repeatData != null) {
                  // Comparison stops once at+1 reaches the end of the timings, so a truncated
                  // final repeat lead-out is accepted.
                  for(int t = 0; t < repeatData.length && at+1 < timings.length; t++) {
                    if(!isClose(Math.abs(repeatData[t])*timeUnit, timings[at+t], tolerance)) {
                      if(repeatData.length==1||i == instructions.length) {
                      }
                      else {
                        return 25;
                      }
                    }
                  }
                }
              }
              delta = repeatData.length;
            }
            at += delta;
            markRepeat = true;
          }

          if(currentInstruction.equals("_;*")) {
            int[] postamble = parseIntList(p.getRepeatLeadIn());

            // The repeat lead-in is read here without a fallback, so it must be configured when
            // the format uses "_;*".
            if(postamble.length%2==0) {
              for(int t = 0; t < postamble.length; t+=2) {
                int[] a = new int[]{postamble[t], postamble[t+1]};
                if(!matchPair(timeUnit, a, new int[]{timings[at+t], timings[at+t+1]})) {
                  return 26;
                }
              }
            }
            else {
              if(postamble != null) {
                for(int t = 0; t < postamble.length; t++) {
                  if(!isClose(Math.abs(postamble[t])*timeUnit, timings[at+t], tolerance)) {
                    return 27;
                  }
                }
              }
            }
            at += postamble.length;
          }

          // A bare integer must match a single duration of that many time units.
          if(isInteger(currentInstruction)) {
            if(!isClose(Math.abs(Integer.parseInt(currentInstruction))*timeUnit, timings[at], tolerance)){
              return 28;
            }
            at++;
          }
          // "^" and "(" each consume one duration in this path.
          if(currentInstruction.startsWith("^")) at += 1;
          if(currentInstruction.startsWith("(")) at += 1;
        }

        // Rounded up to even because frames consist of mark/space pairs. With at=67 and 136
        // timings, 68 divides 136, so it matches and the code length is stored as 67. If none of
        // the rules fits and fewer than 10 durations remain, the result is 30; otherwise another
        // frame pass starts.
        int commandLenght = at;
        if(commandLenght % 2 == 1) {
          commandLenght++;
        }
        int codeLength = timings.length;
        if(commandLenght == codeLength) {
          p.setCodeLength(at);
          return 0;
        }
        else if(codeLength % commandLenght == 0) {
          p.setCodeLength(at);
          return 0;
        }
        else if(codeLength % at == 0 || codeLength % (at-1) == 0){
          p.setCodeLength(at);
          return 0;
        }
        else if(codeLength - at > 0 && codeLength - at <= 4){
          p.setCodeLength(at);
          return 0;
        }
        else if(codeLength - at < 10){
          return 30;
        }
      }
    }
    return 29;
  }

  /**
   * Any parse failure gives false; signed values such as "-3" count as integers.
   */
  private boolean isInteger(String str) {
    try {
      Integer.parseInt(str);
      return true;
    } catch (Exception e){
      return false;
    }
  }

  /**
   * The array is stored as given and read by every later match.
   */
  public void setTimings(int[] timings) {
    this.timings = timings;
  }

  /**
   * The tolerance is a percentage of the measured value b; b of 0 never matches. Measured values
   * above 10000 get 1.5 times the band. For a=560, b=600 and a tolerance of 10: the band is 60 and
   * the difference 40, so it is close.
   */
  boolean isClose(int a, int b, int tolerance) {
    if(b==0) return false;

    int diff = Math.abs(a - b);

    tolerance *= b;
    if(diff < tolerance/100) return true;
    if(b > 10000 && diff < 1.5*tolerance/100.0) return true;
    return false;
  }

  /**
   * Takes a two-entry unit pattern and two measured durations. The total is checked within 10
   * percent, or 15 above 10000; then each side is rejected only if the expected duration exceeds
   * the measured one by over 35 percent. For {1,-3} at a time unit of 560 against {600,1650}: the
   * totals are 2240 and 2250, and the per-side values are -6 and negative, so it matches. A
   * measured 0 raises ArithmeticException.
   */
  boolean matchPair(int timeUnit, int[] arg, int[] intValues) {
    if(arg.length == 2) {
      if(intValues.length != 2) return false;

      int expected = 0;
      int actual = 0;

      for(int i = 0; i < arg.length; i++) {
        expected += Math.abs(arg[i]);
        actual += intValues[i];
      }
      int diff = Math.abs(expected*timeUnit-actual);
      if(actual > 10000) {
        if(diff > actual*15/100) return false;
      }
      else {
        if(diff > actual*10/100) return false;
      }
      if((arg[0]*timeUnit-intValues[0])*100/intValues[0] > 35) return false;
      if((arg[1]*timeUnit-intValues[1])*100/intValues[1] > 35) return false;

      // The side with the longer expected duration must also be measured as the longer one.
      if(Math.abs(arg[0]) > Math.abs(arg[1])) {
        if(intValues[0] < intValues[1]) return false;
      }
      else if(Math.abs(arg[0]) < Math.abs(arg[1])) {
        if(intValues[0] > intValues[1]) return false;
      }

      return true;
    }
    return false;
  }

  /**
   * Clears values first, so that only this protocol's fields are logged and turned into masks;
   * exceptions from matching reach the caller.
   */
  public boolean tryProtocol(IrProtocol p) {
    values.clear();
    int result = matchProtocol(p);
    if(result == 0) {
      String strValues = "";
      for(String key: values.keySet()) {
        if(strValues.length() > 0) strValues += ", ";
        strValues += key + ": " + values.get(key);
      }
      Log.logInfo("Protocol: " + p.getName() + " "+strValues, LogCategory.OTHER);
      computeMasks();
      return true;
    }
    return false;
  }

  /**
   * Rounds each duration to the nearest whole number of time units, (t+u/2)/u; 900 with u=444
   * gives 2 slots. Levels alternate starting with a mark, and an odd total is padded with one slot
   * of the next level so that bits stay paired.
   */
  Boolean[] expandLevels(IrProtocol p, int timings[]) {
    ArrayList<Boolean> expanded = new ArrayList<Boolean>();
    parseIntList(p.getLeadIn());
    parseIntList(p.getZeroPattern());
    parseIntList(p.getOnePattern());

    boolean isMark = true;
    for(int i = 0; i < timings.length; i++) {
      int repeat = (int)(timings[i]+p.getTimeUnit()/2)/(int)p.getTimeUnit();
      for(int j = 0; j < repeat; j++) {
        expanded.add(isMark);
      }
      isMark = !isMark;
    }
    if(expanded.size()%2==1) {
      expanded.add(isMark);
    }
    return expanded.toArray(new Boolean[expanded.size()]);
  }

  public abstract int getCode();

  /**
   * A protocol that throws is logged and scored -1. Only protocols returning 0 are candidates, and
   * the strict comparison keeps the earliest among equal priorities. Returns null when none match;
   * computeMasks is not called here.
   */
  public IrProtocol findProtocol() {
    int result = -1;
    ArrayList<IrProtocol> detectedProtocols = new ArrayList<IrProtocol>();
    Log.logInfo("Analyze IR Code " + codeName + " on Device " + deviceName, LogCategory.OTHER);

    for(IrProtocol testProtocol : SetupDataManager.getInstance().getLanguages()) {
      try {
        result = matchProtocol(testProtocol);
      }
      catch (Exception e) {
        Log.logErrorWithCause("Error while matching protocol " + testProtocol.getName(), LogCategory.OTHER,e);
        result = -1;
      }
      if(result==0){
        detectedProtocols.add(testProtocol);
      }
      Log.logDebug("Match protocol " + testProtocol.getName() + " Result: " + Integer.toString(result), LogCategory.CORE);
    }
    
    if(detectedProtocols.size()==0) {
      Log.logInfo("unknown protocol for Device " + deviceName, LogCategory.OTHER);
      // Pronto output of unmatched codes helps with adding protocol definitions; frog mode logs it
      // for matched codes too.
      Log.logDebug("Code: "+ProntoEncoder.encode(getCode(), this.timings), LogCategory.CORE);
    } else if (IRControlApplication.isFrogMode()) {
      Log.logDebug("Code: "+ProntoEncoder.encode(getCode(), this.timings), LogCategory.CORE);
    }

    IrProtocol bestProtocol = null;
    for(IrProtocol possibleProtocol: detectedProtocols){
      if(bestProtocol==null || possibleProtocol.getPriority()>bestProtocol.getPriority()){
        bestProtocol = possibleProtocol;
      }
    }

    return bestProtocol;
  }

  /**
   * Rebuilds all masks and the parameter string from values; D and D+ are ORed into dMask, and
   * likewise for S and F. Values {D:5, D+:32, T:1} give dMask 37 and paramString "T=1". The order
   * of other keys follows HashMap iteration.
   */
  protected void computeMasks() {
    dMask = 0;
    sMask = 0;
    fMask = 0;
    paramString = "";

    for(String key : values.keySet()) {
      Integer value = values.get(key);
      if("D".equals(key)) {
        dMask |= value;
      }
      else if("S".equals(key)) {
        sMask |= value;
      }
      else if("F".equals(key)) {
        fMask |= value;
      }
      else if("D+".equals(key)) {
        dMask |= value;
      }
      else if("S+".equals(key)) {
        sMask |= value;
      }
      else if("F+".equals(key)) {
        fMask |= value;
      }
      else if(key.startsWith("~")) {
        // keys starting with ~ are left out of the parameter string
      }
      else {
        if(paramString.length() > 0) paramString += ";";
        paramString += key+"="+value;
      }
    }
  }

  /**
   * Returns the stored array itself.
   */
  public int[] getTimings() {
    return timings;
  }

  public int getDMask(){
    return this.dMask;
  }
  public int getSMask(){
    return this.sMask;
  }
  public int getFMask(){
    return this.fMask;
  }
  public String getParamString(){
    return this.paramString;
  }

}
