/*
 * Runs the base decode loop but converts a MediaCodec.CodecException, an API 21 type, into a
 * MediaCodecCodecException. Its message adds the codec's error code, diagnostic info, and
 * recoverable and transient flags.
 */
package ru.velsania.forpostplayer;

import android.media.MediaCodec;
import android.view.Surface;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class H264RendererLollipop extends H264Renderer {

    public H264RendererLollipop(Surface surface, int width, int height, byte[] sps, byte[] pps) {
        super(surface, width, height, sps, pps);
    }

    @Override
    protected void exec() throws IOException, InterruptedException, MediaCodecCodecException {
        try {
            super.exec();
        }
        catch (MediaCodec.CodecException ex) {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            String errorMessage = writer.toString();
            errorMessage += "\nErrorCode=" + ex.getErrorCode();
            errorMessage += "\nDiagnosticInfo=" + ex.getDiagnosticInfo();
            errorMessage += "\nRecoverable=" + ex.isRecoverable();
            errorMessage += "\nTransient=" + ex.isTransient();

            ForpostPlayer.addLogMessage("MediaCodec.CodecException: "+errorMessage);
            // The base run catches this exception and passes the detailed text to onErrorListener.
            throw new MediaCodecCodecException(errorMessage);
        }
    }
}
