/*
 * Stream helpers for copying, for closing that logs errors instead of failing, and for
 * byte-by-byte comparison. Close errors go to AoLog at priority 4, its error level, with a stack
 * captured here, so the recorded caller is the code that called the helper. Neither copy nor
 * contentEquals closes the streams passed to it.
 */
package com.gmail.aosoan.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import lombok.SneakyThrows;

public abstract class IoUtils
{
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buff = new byte[8192];
        int len;
        // read returns -1 at end of stream; a zero-length read writes nothing and loops again.
        // Nothing is flushed.
        while( 0 <= (len = in.read(buff)) ){
            out.write(buff,0,len);
        }
    }

    public static void closeInputStream(InputStream src)
    {
        if( src == null )
            return;

        IOException ge = null;
        try {
            src.close();
        } catch (IOException e) {
            ge = e;
        }
        if( ge!=null )
            AoLog.log(Thread.currentThread().getStackTrace(), 4, ge.toString());
    }

    public static void closeReader(Reader src)
    {
        if( src == null )
            return;

        IOException ge = null;
        try {
            src.close();
        } catch (IOException e) {
            ge = e;
        }
        if( ge!=null )
            AoLog.log(Thread.currentThread().getStackTrace(), 4, ge.toString());
    }

    /**
     * SneakyThrows lets the caught IOException be rethrown without a throws clause when doRethrow
     * is true; it is logged in either case.
     */
    @SneakyThrows
    public static void closeStream(OutputStream dest,boolean doRethrow)
    {
        if( dest == null )
            return;

        IOException ge = null;
        try {
            dest.close();
        } catch (IOException e) {
            ge = e;
        }
        if( ge!=null )
        {
            AoLog.log(Thread.currentThread().getStackTrace(), 4, ge.toString());
            if(doRethrow){
                throw ge;
            }
        }
    }

    @SneakyThrows
    public static void closeWriter(Writer dest,boolean doRethrow)
    {
        if( dest == null )
            return;

        IOException ge = null;
        try {
            dest.close();
        } catch (IOException e) {
            ge = e;
        }
        if( ge!=null )
        {
            AoLog.log(Thread.currentThread().getStackTrace(), 4, ge.toString());
            if(doRethrow){
                throw ge;
            }
        }
    }

     /**
     * ２つの入力ストリームが同一の内容か判定.
     */
    public static boolean contentEquals(InputStream texta,InputStream textb) throws IOException
    {
        final int bufSize = 8192;
        final byte[] preVerifyBuff = new byte[bufSize], mainVerifyBuff = new byte[bufSize];

        //  それぞれ読み込んでチェック
        while (true)
        {
            // Each pair of reads must return the same count and then the same bytes; both
            // returning -1 together ends with true. An empty stream against a non-empty one gives
            // false on the first read.
            int n = texta.read( preVerifyBuff );
            int n2 = textb.read( mainVerifyBuff );
            if ( n != n2 )
                return false;

            if ( n <0 )
                break;

            // byte比較
            for ( int i=0 ; i < n ; i++ )
            {
                if ( preVerifyBuff[ i ] != mainVerifyBuff[ i ] )
                    return false;
            }
        }

        return true;
    }

}
