/*
 * The native side of ZOgg: an Ogg Vorbis encoder on libvorbisenc and libogg. open creates the
 * output file and a VBR encoder and writes the three header packets, write takes interleaved
 * signed 16-bit little-endian PCM bytes, and close ends the stream, writes the last pages and
 * frees the state. The handle handed to Java is the address of the state.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>

typedef struct
{
    FILE *file;
    int channels;
    int ok; /* cleared by the first failed write to the file */
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
} Z;

static void put(Z *z, ogg_page *og)
{
    if (fwrite(og->header, 1, og->header_len, z->file) != (size_t) og->header_len
            || fwrite(og->body, 1, og->body_len, z->file) != (size_t) og->body_len)
        z->ok = 0;
}

/* Encodes whatever the analysis has ready and writes out each page that fills up. */
static void drain(Z *z)
{
    ogg_packet op;
    ogg_page og;
    while (vorbis_analysis_blockout(&z->vd, &z->vb) == 1)
    {
        vorbis_analysis(&z->vb, NULL);
        vorbis_bitrate_addblock(&z->vb);
        while (vorbis_bitrate_flushpacket(&z->vd, &op))
        {
            ogg_stream_packetin(&z->os, &op);
            while (ogg_stream_pageout(&z->os, &og))
                put(z, &og);
        }
    }
}

/* Frees the state and closes the file; false when the file could not be finished. */
static int end(Z *z)
{
    int ok = z->ok;
    ogg_stream_clear(&z->os);
    vorbis_block_clear(&z->vb);
    vorbis_dsp_clear(&z->vd);
    vorbis_comment_clear(&z->vc);
    vorbis_info_clear(&z->vi);
    if (fclose(z->file) != 0)
        ok = 0;
    free(z);
    return ok;
}

JNIEXPORT jlong JNICALL Java_com_personal_zalia_ZOgg_open(JNIEnv *env, jclass cls, jstring path,
        jint channels, jint sampleRate, jfloat quality)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL)
        return 0;
    FILE *file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL)
        return 0;
    Z *z = calloc(1, sizeof(Z));
    if (z == NULL)
    {
        fclose(file);
        return 0;
    }
    z->file = file;
    z->channels = channels;
    z->ok = 1;
    vorbis_info_init(&z->vi);
    if (channels < 1 || vorbis_encode_init_vbr(&z->vi, channels, sampleRate, quality) != 0)
    {
        vorbis_info_clear(&z->vi);
        fclose(file);
        free(z);
        return 0;
    }
    vorbis_comment_init(&z->vc);
    vorbis_analysis_init(&z->vd, &z->vi);
    vorbis_block_init(&z->vd, &z->vb);
    ogg_stream_init(&z->os, 1);

    ogg_packet header, comments, codebooks;
    ogg_page og;
    vorbis_analysis_headerout(&z->vd, &z->vc, &header, &comments, &codebooks);
    ogg_stream_packetin(&z->os, &header);
    ogg_stream_packetin(&z->os, &comments);
    ogg_stream_packetin(&z->os, &codebooks);
    /* the headers end on a page of their own, so the audio starts on a fresh page */
    while (ogg_stream_flush(&z->os, &og))
        put(z, &og);
    if (!z->ok)
    {
        end(z);
        return 0;
    }
    return (jlong) (intptr_t) z;
}

JNIEXPORT jboolean JNICALL Java_com_personal_zalia_ZOgg_write(JNIEnv *env, jclass cls, jlong state,
        jbyteArray samples, jint bytes)
{
    Z *z = (Z *) (intptr_t) state;
    int frames = bytes / (2 * z->channels);
    /* no frames would tell the encoder that the stream has ended */
    if (frames <= 0)
        return z->ok;
    jbyte *pcm = (*env)->GetByteArrayElements(env, samples, NULL);
    if (pcm == NULL)
        return JNI_FALSE;
    const unsigned char *p = (const unsigned char *) pcm;
    float **buffer = vorbis_analysis_buffer(&z->vd, frames);
    for (int i = 0; i < frames; i++)
        for (int c = 0; c < z->channels; c++)
        {
            int k = (i * z->channels + c) * 2;
            buffer[c][i] = (int16_t) (p[k] | p[k + 1] << 8) / 32768.0f;
        }
    (*env)->ReleaseByteArrayElements(env, samples, pcm, JNI_ABORT);
    vorbis_analysis_wrote(&z->vd, frames);
    drain(z);
    return z->ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_personal_zalia_ZOgg_close(JNIEnv *env, jclass cls, jlong state)
{
    Z *z = (Z *) (intptr_t) state;
    ogg_page og;
    vorbis_analysis_wrote(&z->vd, 0);
    drain(z);
    while (ogg_stream_flush(&z->os, &og))
        put(z, &og);
    return end(z) ? JNI_TRUE : JNI_FALSE;
}
