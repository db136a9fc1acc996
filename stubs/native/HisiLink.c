/*
 * Stand-in for HiSilicon's native library HisiLink (JNI side of com.selnelor.hisilinkapi.HisiLibApi).
 * setNetworkInfo keeps what it is given; getMessageToSend encodes it as plain text lines for the
 * camera's side:
 *   ssid \n password \n security \n online port \n online message type (0 UDP, 1 TCP) \n IPv4 \n uuid \n
 * The wizard passes (security, online port, message type, phone IP) in the first four int slots.
 * No network I/O here: MessageSend sends the message.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int g_security, g_port, g_msgType, g_ip;
static char *g_ssid, *g_pwd, *g_uuid;
static int g_hasInfo, g_multicasting;

static char *copyString(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;

	if (s == NULL)
		return strdup("");
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

JNIEXPORT jint JNICALL Java_com_selnelor_hisilinkapi_HisiLibApi_setNetworkInfo(JNIEnv *env, jclass cls,
		jint security, jint port, jint msgType, jint ip, jstring ssid, jstring pwd, jstring uuid)
{
	free(g_ssid);
	free(g_pwd);
	free(g_uuid);
	g_security = security;
	g_port = port;
	g_msgType = msgType;
	g_ip = ip;
	g_ssid = copyString(env, ssid);
	g_pwd = copyString(env, pwd);
	g_uuid = copyString(env, uuid);
	g_hasInfo = 1;
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_selnelor_hisilinkapi_HisiLibApi_getMessageToSend(JNIEnv *env, jclass cls)
{
	char *text;
	int len;
	jbyteArray result;

	if (!g_hasInfo)
		return (*env)->NewByteArray(env, 0);
#define MESSAGE_ARGS "%s\n%s\n%d\n%d\n%d\n%d.%d.%d.%d\n%s\n", g_ssid, g_pwd, g_security, g_port, g_msgType, \
		g_ip & 0xff, (g_ip >> 8) & 0xff, (g_ip >> 16) & 0xff, (g_ip >> 24) & 0xff, g_uuid
	len = snprintf(NULL, 0, MESSAGE_ARGS);
	text = malloc(len + 1);
	if (text == NULL)
		return NULL;
	snprintf(text, len + 1, MESSAGE_ARGS);
	result = (*env)->NewByteArray(env, len);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) text);
	free(text);
	return result;
}

/* Returns 0 when network info is set (sending may start), -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_selnelor_hisilinkapi_HisiLibApi_startMulticast(JNIEnv *env, jclass cls)
{
	if (!g_hasInfo)
		return -1;
	g_multicasting = 1;
	return 0;
}

/* Returns 0 when sending was on, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_selnelor_hisilinkapi_HisiLibApi_stopMulticast(JNIEnv *env, jclass cls)
{
	int was = g_multicasting;

	g_multicasting = 0;
	return was ? 0 : -1;
}

/* The password kept for this SSID, or null when it was not the one given. */
JNIEXPORT jstring JNICALL Java_com_selnelor_hisilinkapi_HisiLibApi_getPassword(JNIEnv *env, jclass cls, jstring ssid)
{
	const char *chars;
	int same;

	if (!g_hasInfo || ssid == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, ssid, NULL);
	same = strcmp(chars, g_ssid) == 0;
	(*env)->ReleaseStringUTFChars(env, ssid, chars);
	return same ? (*env)->NewStringUTF(env, g_pwd) : NULL;
}
