/*
 * Stand-in for the lily device SDK (library "lily"), bound by com.belrebex.catcheye.jni.lily.Live
 * and Search. It does the SDK's work against a device over TCP, in a line protocol of its own that
 * the stand-in lily device (stubs/recorder/standin/Recorder.java, type lily) speaks:
 *
 *   to the device:   LOGIN user pass | SHOW mask1 mask2 flag | PTZ ch action | AUDIO ch | AUDIO OFF
 *                    | DATE y m d | TIME h m s | RATE r | STEP 1|0 | WHERE device (to the relay)
 *   from the device: DENIED | DEVICE channels playbackPort | CHANNEL i ptz name | CLOCK date time
 *                    | CONNECTED | READY | VIDEO ch w h len + bytes | AUDIO ch bits rate len + bytes
 *                    | EVENT ch type status date time | PLAYING | END | AT host port | UNKNOWN
 *
 * Each session connects in a thread of its own and reports through the classes' private static
 * onConnection/onVideo/onAudio/onEvent. With MagicIP the host is a device name, which the relay
 * named by the system property "lily.relay" (host:port) resolves. drawVideo draws nothing: a
 * renderer is not rebuilt here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

#define MAX_SESSIONS 64
#define MAX_CHANNELS 32
#define STATUS_DISCONNECT 0
#define STATUS_CONNECT 1
#define STATUS_READY 2

typedef struct {
	int used, search, key, fd, running;
	pthread_t thread;
	pthread_mutex_t lock;
	char host[256], user[64], pass[64], relay[256];
	int port, magicip;
	int channels, playback_port, shown, audio;
	int ptz[MAX_CHANNELS];
	char names[MAX_CHANNELS][64];
	char date[16], time[16];
	char in[65536];
	int in_len;
} Session;

static Session sessions[MAX_SESSIONS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass live_class, search_class;

static Session *find(int search, int key)
{
	for (int i = 0; i < MAX_SESSIONS; i++)
		if (sessions[i].used && sessions[i].search == search && sessions[i].key == key)
			return &sessions[i];
	return NULL;
}

static void create(JNIEnv *env, jclass cls, int search, int key)
{
	(*env)->GetJavaVM(env, &vm);
	if (search && !search_class)
		search_class = (*env)->NewGlobalRef(env, cls);
	if (!search && !live_class)
		live_class = (*env)->NewGlobalRef(env, cls);
	pthread_mutex_lock(&table_lock);
	if (!find(search, key)) {
		for (int i = 0; i < MAX_SESSIONS; i++) {
			if (!sessions[i].used) {
				memset(&sessions[i], 0, sizeof(Session));
				sessions[i].used = 1;
				sessions[i].search = search;
				sessions[i].key = key;
				sessions[i].fd = -1;
				pthread_mutex_init(&sessions[i].lock, NULL);
				break;
			}
		}
	}
	pthread_mutex_unlock(&table_lock);
}

static void send_line(Session *s, const char *format, ...)
{
	char line[512];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof(line) - 1, format, args);
	va_end(args);
	strcat(line, "\n");
	pthread_mutex_lock(&s->lock);
	if (s->fd >= 0)
		send(s->fd, line, strlen(line), MSG_NOSIGNAL);
	pthread_mutex_unlock(&s->lock);
}

static int dial(const char *host, int port)
{
	char service[16];
	struct addrinfo hints, *res, *ai;
	int fd = -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	if (port <= 0 || getaddrinfo(host, service, &hints, &res) != 0)
		return -1;
	for (ai = res; ai; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/* Reads one line (without its newline) into line; returns its length, or -1 at the end. */
static int read_line(Session *s, char *line, int max)
{
	for (;;) {
		char *nl = memchr(s->in, '\n', s->in_len);
		if (nl) {
			int len = nl - s->in;
			if (len >= max)
				len = max - 1;
			memcpy(line, s->in, len);
			line[len] = 0;
			s->in_len -= nl - s->in + 1;
			memmove(s->in, nl + 1, s->in_len);
			return len;
		}
		if (s->in_len == sizeof(s->in))
			return -1;
		int n = recv(s->fd, s->in + s->in_len, sizeof(s->in) - s->in_len, 0);
		if (n <= 0)
			return -1;
		s->in_len += n;
	}
}

static int read_bytes(Session *s, char *data, int len)
{
	int got = s->in_len < len ? s->in_len : len;
	memcpy(data, s->in, got);
	s->in_len -= got;
	memmove(s->in, s->in + got, s->in_len);
	while (got < len) {
		int n = recv(s->fd, data + got, len - got, 0);
		if (n <= 0)
			return -1;
		got += n;
	}
	return 0;
}

static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void on_connection(JNIEnv *env, Session *s, int status, const char *message)
{
	jclass cls = s->search ? search_class : live_class;
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "onConnection", "(IILjava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticVoidMethod(env, cls, m, s->key, status, text);
	(*env)->DeleteLocalRef(env, text);
	check(env);
}

/* Asks the relay where the named device is; fills host and port. */
static int resolve(Session *s, char *host, int *port)
{
	char relay_host[256], line[512], at_host[256];
	int relay_port = 0, at_port = 0;
	char *colon = strrchr(s->relay, ':');
	if (!colon)
		return -1;
	snprintf(relay_host, sizeof(relay_host), "%.*s", (int) (colon - s->relay), s->relay);
	relay_port = atoi(colon + 1);
	int fd = dial(relay_host, relay_port);
	if (fd < 0)
		return -1;
	Session ask;
	memset(&ask, 0, sizeof(ask));
	ask.fd = fd;
	pthread_mutex_init(&ask.lock, NULL);
	send_line(&ask, "WHERE %s", s->host);
	int ok = read_line(&ask, line, sizeof(line)) > 0 && sscanf(line, "AT %255s %d", at_host, &at_port) == 2;
	close(fd);
	if (!ok)
		return -1;
	strcpy(host, at_host);
	if (*port <= 0)
		*port = at_port;
	return 0;
}

static void *session_thread(void *arg)
{
	Session *s = arg;
	JNIEnv *env;
	char host[256], line[512], word[32], text[128];
	int port = s->port;
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);

	strcpy(host, s->host);
	int fd = -1;
	if (!s->magicip || resolve(s, host, &port) == 0)
		fd = dial(host, port);
	if (fd < 0) {
		s->running = 0;
		on_connection(env, s, STATUS_DISCONNECT, "Connection Failed");
		(*vm)->DetachCurrentThread(vm);
		return NULL;
	}
	pthread_mutex_lock(&s->lock);
	s->fd = fd;
	s->in_len = 0;
	pthread_mutex_unlock(&s->lock);
	send_line(s, "LOGIN %s %s", s->user, s->pass);

	const char *reason = "Connection Closed";
	while (s->running && read_line(s, line, sizeof(line)) >= 0) {
		int a = 0, b = 0, c = 0, d = 0, n = 0;
		word[0] = 0;
		sscanf(line, "%31s %n", word, &n);
		if (!strcmp(word, "DENIED")) {
			reason = "Login Failed";
			break;
		} else if (!strcmp(word, "DEVICE")) {
			sscanf(line + n, "%d %d", &a, &b);
			s->channels = a < MAX_CHANNELS ? a : MAX_CHANNELS;
			s->playback_port = b;
		} else if (!strcmp(word, "CHANNEL")) {
			int skip = 0;
			if (sscanf(line + n, "%d %d %n", &a, &b, &skip) >= 2 && a >= 0 && a < MAX_CHANNELS) {
				s->ptz[a] = b;
				snprintf(s->names[a], sizeof(s->names[a]), "%s", line + n + skip);
			}
		} else if (!strcmp(word, "CLOCK")) {
			char date[16] = "", time[16] = "";
			sscanf(line + n, "%15s %15s", date, time);
			pthread_mutex_lock(&s->lock);
			strcpy(s->date, date);
			strcpy(s->time, time);
			pthread_mutex_unlock(&s->lock);
		} else if (!strcmp(word, "CONNECTED")) {
			on_connection(env, s, STATUS_CONNECT, "");
		} else if (!strcmp(word, "READY")) {
			on_connection(env, s, STATUS_READY, "");
		} else if (!strcmp(word, "VIDEO") || !strcmp(word, "AUDIO")) {
			int video = word[0] == 'V';
			sscanf(line + n, "%d %d %d %d", &a, &b, &c, &d);
			char *data = malloc(d > 0 ? d : 1);
			if (d < 0 || read_bytes(s, data, d) < 0) {
				free(data);
				break;
			}
			jclass cls = s->search ? search_class : live_class;
			if (video && a >= 0 && a < 32 && (s->shown & (1 << a))) {
				jmethodID m = (*env)->GetStaticMethodID(env, cls, "onVideo", "(IIII)V");
				(*env)->CallStaticVoidMethod(env, cls, m, s->key, a, b, c);
			} else if (!video && s->audio == a + 1) {
				jbyteArray bytes = (*env)->NewByteArray(env, d);
				(*env)->SetByteArrayRegion(env, bytes, 0, d, (jbyte *) data);
				jmethodID m = (*env)->GetStaticMethodID(env, cls, "onAudio", "(IIIII[B)V");
				(*env)->CallStaticVoidMethod(env, cls, m, s->key, a, b, c, d, bytes);
				(*env)->DeleteLocalRef(env, bytes);
			}
			check(env);
			free(data);
		} else if (!strcmp(word, "EVENT") && !s->search) {
			char status[32] = "", date[16] = "", time[16] = "";
			sscanf(line + n, "%d %d %31s %15s %15s", &a, &b, status, date, time);
			snprintf(text, sizeof(text), "%s %s", date, time);
			jmethodID m = (*env)->GetStaticMethodID(env, live_class, "onEvent", "(IIILjava/lang/String;Ljava/lang/String;)V");
			jstring jstatus = (*env)->NewStringUTF(env, status), jtime = (*env)->NewStringUTF(env, text);
			(*env)->CallStaticVoidMethod(env, live_class, m, s->key, a, b, jstatus, jtime);
			(*env)->DeleteLocalRef(env, jstatus);
			(*env)->DeleteLocalRef(env, jtime);
			check(env);
		} else if ((!strcmp(word, "PLAYING") || !strcmp(word, "END")) && s->search) {
			jmethodID m = (*env)->GetStaticMethodID(env, search_class, "onEvent", "(III)V");
			(*env)->CallStaticVoidMethod(env, search_class, m, s->key, 0, word[0] == 'P' ? 1 : 2);
			check(env);
		}
	}

	pthread_mutex_lock(&s->lock);
	close(s->fd);
	s->fd = -1;
	pthread_mutex_unlock(&s->lock);
	/* A disconnect the app asked for is not reported back. */
	if (s->running) {
		s->running = 0;
		on_connection(env, s, STATUS_DISCONNECT, reason);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void do_disconnect(int search, int key)
{
	Session *s = find(search, key);
	if (!s || !s->thread)
		return;
	s->running = 0;
	pthread_mutex_lock(&s->lock);
	if (s->fd >= 0)
		shutdown(s->fd, SHUT_RDWR);
	pthread_mutex_unlock(&s->lock);
	pthread_join(s->thread, NULL);
	s->thread = 0;
}

static void do_connect(JNIEnv *env, int search, int key, jstring host, int port, jstring user, jstring pass, int magicip)
{
	do_disconnect(search, key);
	Session *s = find(search, key);
	if (!s)
		return;
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	const char *u = (*env)->GetStringUTFChars(env, user, NULL);
	const char *p = (*env)->GetStringUTFChars(env, pass, NULL);
	snprintf(s->host, sizeof(s->host), "%s", h);
	snprintf(s->user, sizeof(s->user), "%s", u);
	snprintf(s->pass, sizeof(s->pass), "%s", p);
	(*env)->ReleaseStringUTFChars(env, host, h);
	(*env)->ReleaseStringUTFChars(env, user, u);
	(*env)->ReleaseStringUTFChars(env, pass, p);

	/* The relay's address is the setting lily.relay. */
	s->relay[0] = 0;
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (*env)->NewStringUTF(env, "lily.relay");
	jstring relay = (*env)->CallStaticObjectMethod(env, system, get, name);
	if (relay) {
		const char *r = (*env)->GetStringUTFChars(env, relay, NULL);
		snprintf(s->relay, sizeof(s->relay), "%s", r);
		(*env)->ReleaseStringUTFChars(env, relay, r);
	}

	s->port = port;
	s->magicip = magicip;
	s->channels = 0;
	s->shown = 0;
	s->audio = 0;
	s->date[0] = s->time[0] = 0;
	s->running = 1;
	pthread_create(&s->thread, NULL, session_thread, s);
}

static void do_delete(int search, int key)
{
	do_disconnect(search, key);
	pthread_mutex_lock(&table_lock);
	Session *s = find(search, key);
	if (s)
		s->used = 0;
	pthread_mutex_unlock(&table_lock);
}

static jstring channel_name(JNIEnv *env, int search, int key, int channel)
{
	Session *s = find(search, key);
	return (*env)->NewStringUTF(env, s && channel >= 0 && channel < s->channels ? s->names[channel] : "");
}

static jstring current(JNIEnv *env, int search, int key, int with_date, int with_time)
{
	char text[40] = "";
	Session *s = find(search, key);
	if (s) {
		pthread_mutex_lock(&s->lock);
		snprintf(text, sizeof(text), "%s%s%s", with_date ? s->date : "", with_date && with_time ? " " : "",
				with_time ? s->time : "");
		pthread_mutex_unlock(&s->lock);
	}
	return (*env)->NewStringUTF(env, text);
}

static void show(int search, int key, int mask1, int mask2, int flag)
{
	Session *s = find(search, key);
	if (!s)
		return;
	s->shown = mask1 | mask2;
	send_line(s, "SHOW %d %d %d", mask1, mask2, flag);
}

static void audio(int search, int key, int channel)
{
	Session *s = find(search, key);
	if (!s)
		return;
	s->audio = channel + 1;
	if (channel >= 0)
		send_line(s, "AUDIO %d", channel);
	else
		send_line(s, "AUDIO OFF");
}

#define LIVE(name) Java_com_belrebex_catcheye_jni_lily_Live_##name
#define SEARCH(name) Java_com_belrebex_catcheye_jni_lily_Search_##name

JNIEXPORT void JNICALL LIVE(create)(JNIEnv *env, jclass cls, jint key) { create(env, cls, 0, key); }
JNIEXPORT void JNICALL LIVE(delete)(JNIEnv *env, jclass cls, jint key) { do_delete(0, key); }
JNIEXPORT void JNICALL LIVE(connect)(JNIEnv *env, jclass cls, jint key, jstring host, jint port, jstring user, jstring pass, jint magicip)
{
	do_connect(env, 0, key, host, port, user, pass, magicip);
}
JNIEXPORT void JNICALL LIVE(disconnect)(JNIEnv *env, jclass cls, jint key) { do_disconnect(0, key); }
JNIEXPORT void JNICALL LIVE(drawVideo)(JNIEnv *env, jclass cls, jint key, jint channel) {}
JNIEXPORT void JNICALL LIVE(showVideo)(JNIEnv *env, jclass cls, jint key, jint channel, jboolean enable)
{
	Session *s = find(0, key);
	if (s && channel >= 0 && channel < MAX_CHANNELS)
		show(0, key, enable ? s->shown | (1 << channel) : s->shown & ~(1 << channel), 0, 0);
}
JNIEXPORT void JNICALL LIVE(showVideoEx)(JNIEnv *env, jclass cls, jint key, jint ch1, jint ch2, jboolean select)
{
	show(0, key, ch1, ch2, select);
}
JNIEXPORT void JNICALL LIVE(ptzAction)(JNIEnv *env, jclass cls, jint key, jint channel, jint action)
{
	Session *s = find(0, key);
	if (s)
		send_line(s, "PTZ %d %d", channel, action);
}
JNIEXPORT jboolean JNICALL LIVE(hasPtz)(JNIEnv *env, jclass cls, jint key, jint channel)
{
	Session *s = find(0, key);
	return s && channel >= 0 && channel < s->channels && s->ptz[channel];
}
JNIEXPORT void JNICALL LIVE(audioOn)(JNIEnv *env, jclass cls, jint key, jint channel) { audio(0, key, channel); }
JNIEXPORT void JNICALL LIVE(audioOff)(JNIEnv *env, jclass cls, jint key) { audio(0, key, -1); }
JNIEXPORT jint JNICALL LIVE(channelCount)(JNIEnv *env, jclass cls, jint key)
{
	Session *s = find(0, key);
	return s ? s->channels : 0;
}
JNIEXPORT jstring JNICALL LIVE(channelName)(JNIEnv *env, jclass cls, jint key, jint channel) { return channel_name(env, 0, key, channel); }
JNIEXPORT jint JNICALL LIVE(playbackPort)(JNIEnv *env, jclass cls, jint key)
{
	Session *s = find(0, key);
	return s ? s->playback_port : 0;
}
JNIEXPORT jstring JNICALL LIVE(currentTime)(JNIEnv *env, jclass cls, jint key) { return current(env, 0, key, 1, 1); }

JNIEXPORT void JNICALL SEARCH(create)(JNIEnv *env, jclass cls, jint key) { create(env, cls, 1, key); }
JNIEXPORT void JNICALL SEARCH(delete)(JNIEnv *env, jclass cls, jint key) { do_delete(1, key); }
JNIEXPORT void JNICALL SEARCH(connect)(JNIEnv *env, jclass cls, jint key, jstring host, jint port, jstring user, jstring pass, jint magicip)
{
	do_connect(env, 1, key, host, port, user, pass, magicip);
}
JNIEXPORT void JNICALL SEARCH(disconnect)(JNIEnv *env, jclass cls, jint key) { do_disconnect(1, key); }
JNIEXPORT void JNICALL SEARCH(drawVideo)(JNIEnv *env, jclass cls, jint key, jint channel) {}
JNIEXPORT void JNICALL SEARCH(showVideo)(JNIEnv *env, jclass cls, jint key, jint channel, jint pos, jboolean chPos)
{
	show(1, key, channel, pos, chPos);
}
JNIEXPORT void JNICALL SEARCH(audioOn)(JNIEnv *env, jclass cls, jint key, jint channel) { audio(1, key, channel); }
JNIEXPORT void JNICALL SEARCH(audioOff)(JNIEnv *env, jclass cls, jint key) { audio(1, key, -1); }
JNIEXPORT void JNICALL SEARCH(changeDate)(JNIEnv *env, jclass cls, jint key, jint year, jint month, jint day)
{
	Session *s = find(1, key);
	if (s)
		send_line(s, "DATE %d %d %d", year, month, day);
}
JNIEXPORT void JNICALL SEARCH(changeTime)(JNIEnv *env, jclass cls, jint key, jint hour, jint min, jint sec)
{
	Session *s = find(1, key);
	if (s)
		send_line(s, "TIME %d %d %d", hour, min, sec);
}
JNIEXPORT void JNICALL SEARCH(changeRate)(JNIEnv *env, jclass cls, jint key, jdouble rate)
{
	Session *s = find(1, key);
	if (s)
		send_line(s, "RATE %d", (int) rate);
}
JNIEXPORT jint JNICALL SEARCH(channelCount)(JNIEnv *env, jclass cls, jint key)
{
	Session *s = find(1, key);
	return s ? s->channels : 0;
}
JNIEXPORT jstring JNICALL SEARCH(channelName)(JNIEnv *env, jclass cls, jint key, jint channel) { return channel_name(env, 1, key, channel); }
JNIEXPORT jstring JNICALL SEARCH(currentDate)(JNIEnv *env, jclass cls, jint key) { return current(env, 1, key, 1, 0); }
JNIEXPORT jstring JNICALL SEARCH(currentTime)(JNIEnv *env, jclass cls, jint key) { return current(env, 1, key, 1, 1); }
JNIEXPORT void JNICALL SEARCH(step)(JNIEnv *env, jclass cls, jint key, jboolean forward)
{
	Session *s = find(1, key);
	if (s)
		send_line(s, "STEP %d", forward ? 1 : 0);
}
