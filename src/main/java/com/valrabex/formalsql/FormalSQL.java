/*
 * Normalizes SQL text into one comparable form: trailing whitespace is cut, block and line
 * comments are stripped, the text is lowercased, and quoted and numeric literals are collapsed to
 * placeholders. Runs of whitespace and parentheses become single spaces, then trailing whitespace
 * is cut again. All methods are static and keep no state, and getFormalSql only maps null to an
 * empty string before running the preCompile pipeline.
 */
package com.valrabex.formalsql;

/**
 * SQL를 분석해 통일된 양식으로 변환시키는 클래스
 */
public class FormalSQL 
{
    public static String getFormalSql(String sql)
    {
        // Null becomes "" because the helpers call length and indexOf on their input without
        // checking it.
        if(sql == null) sql = "";

        return preCompile(sql);
    }
    
    public static String preCompile(String sql) 
    {
        // Comments are removed before literals are collapsed, so comment text never turns into
        // placeholders; the second trim drops the space checkConstValue appends after a final
        // token or closing parenthesis.
        return checkTrim(
                checkConstValue(
                        checkComment(
                        		checkTrim(sql)).toLowerCase()));
    }
    
    /**
     * 문자열 끝의 공백 문자들의 제거
     */
    private static String checkTrim(String sql)
    {
        if(sql.length() == 0) { return sql; }
        
        int idx = sql.length() - 1;
        
        // idx stops on the last non-whitespace char, or reaches -1 when every char is whitespace,
        // which yields an empty string; for example "ab \n" stops at idx 1 and gives "ab".
        for(; 0 <= idx; idx--)
        {
            boolean val = true;
            
            switch(sql.charAt(idx))
            {
                case 0x00:
                case 0x09:
                case 0x0A:
                case 0x0D:
                case 0x20:
                val = false;
            }
            
            if(val) break;
        }
        
        if(idx == sql.length() - 1) return sql;
        else return sql.substring(0, idx + 1);
    }
    
    /**
     * 주석 제거
     */
    private static String checkComment(String sql)
    {
        int idx, oldIdx;
        
        boolean removed = false;
        
        String tmpStr = sql;
        
        StringBuffer tmp = new StringBuffer();
        
        while( (idx = tmpStr.indexOf("/*")) != -1)
        {
        	oldIdx = tmpStr.indexOf("*/", idx);
        	if(oldIdx != -1)
        	{
        		tmp.append(tmpStr.substring(0, idx));
        		tmpStr = tmpStr.substring(oldIdx + 2);
        		
        		removed = true;
        	}
        	else
        	{
        		break;
        	}
        }  
        // 블록 주석이 제거된 경우 남은 문자열을 붙인다
        if(removed) {
            tmp.append(tmpStr);
            tmpStr = tmp.toString();
        }

        boolean lineRemoved = false;
        
        tmp = new StringBuffer();
        
        // A "--" comment runs to the later of the next CR and the next LF after it, and that break
        // is dropped too, so "x -- c\r\ny" becomes "x y"; with no line break after it, the rest of
        // the text is dropped.
        while( (idx = tmpStr.indexOf("--")) != -1)
        {
        	int lastIdx = tmpStr.indexOf('\r',  idx);
            int lFeedIdx = tmpStr.indexOf('\n', idx);

            lineRemoved = true;

            if(lastIdx == -1 && lFeedIdx == -1)
            {
            	tmp.append(tmpStr.substring(0, idx));
            	tmpStr = "";
            	break;
            }
            else
            {
            	tmp.append(tmpStr.substring(0, idx));
                tmpStr = tmpStr.substring(lastIdx > lFeedIdx ? lastIdx + 1 : lFeedIdx + 1);
            }
        
        }
        // 라인 주석이 제거된 경우 남은 문자열을 붙여 리턴
        if(lineRemoved) {
            tmp.append(tmpStr);
            return tmp.toString();
        }    
        
        // Reached only when no line comment was found; if block removal left nothing, the original
        // text is returned rather than an empty one.
        if (tmpStr.length() != 0)
        {
        	return tmpStr;
        }
        return sql;
    }
    
    /**
     * 쿼리 문자열의 Value 처리를 통일한다.
     * ex1) select * from a where b=c        => select * from a where b=c
     * ex2) select * from a where b='c'      => select * from a where b=s
     * ex3) select * from a where b="c"      => select * from a where b=s
     */
    private static String checkConstValue(String sql)
    {
    	StringBuffer buffer = new StringBuffer();
        
        int         idx      = 0;
        char        car      = 0x00;
        // status is 0 at the start or after a separator, 1 inside a quoted literal, 2 inside a
        // number, and 3 inside any other token.
        int         status   = 0;
        
        while(idx < sql.length())
        {
            car = sql.charAt(idx);
            
            switch(car)
            {
            	case '-':
                case '+':
                    // A sign is kept only inside a word; after a number it is dropped and ends the
                    // number, and at a separator or inside a literal it vanishes.
                    if(1 != status && 0 != status) {
                        if(3 == status) {
                            buffer.append(car);
                        } else {
                            status = 0;
                        }
                    }
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // A digit after a separator emits one '0' and enters number state, so later
                    // digits are skipped, and "a = 123" gives "a = 0"; inside a word digits are
                    // kept, so "b=12" stays as it is because '=' left status 3.
                    if(1 != status && 2 != status) {
                        if(3 == status) {
                            buffer.append(car);
                        } else {
                            buffer.append('0');
                            status = 2;
                        }
                    }
                    break;
                case 'x':
                case 'X':
                case '.':
                    // Inside a number '.' is swallowed, so "3.14" becomes "0".
                    if(1 == status) {
                        break;
                    } else if(2 == status) {
                        status = 2;
                    } else {
                        status = 3;
                        buffer.append(car);                       
                    }
                    break;
                case '\'':
                case '\"':
                    // An opening quote emits 's', and everything up to the next quote of either
                    // kind is skipped; the closing quote sets status 3 so a following space is
                    // kept.
                    if(1 != status) {
                        buffer.append('s');
                        status = 1;
                    } else {
                        status = 3;
                    }
                    break;
                case '\r':
                case '\n':
                case '\t':
                case ' ':                    
                case ')':
                case '(':
                	// Whitespace and parentheses become one space after a token and are dropped
                	// otherwise, so "count(*)" yields "count * ".
                	if(1 == status || 0 == status) break;
                	
                    buffer.append(' ');
                    status = 0;
                    break;
                default:
                    if(1 == status) {
                        break;
                    } else {
                        buffer.append(car);
                        status = 3;
                    }
                    break;
            }
            idx++;
        }
        
        return buffer.toString();
    }
}
