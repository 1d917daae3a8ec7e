/* Stand-in for TDengine's client library libtaos and its server: a consumer reads one topic. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define ARGS JNIEnv *e, jobject o
#define STR(s) (*e)->NewStringUTF(e, s)
#define F(name) JNICALL Java_com_taosdata_jdbc_tmq_TMQConnector_##name
#define CALL(o, name, sig, ...) (*e)->CallVoidMethod(e, o, \
  (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig), __VA_ARGS__)
#define PUT(v) (memcpy(b + k, &(v), sizeof(v)), k += sizeof(v))
#define NO_TOPIC 1

typedef struct { char db[192], topic[192]; long done; } Consumer;
typedef struct { Consumer *c; char *text, *header, **rows; size_t size; int n, fetched; } Result;

static FILE *open_topic(const char *topic) {
  char path[512], *dir = getenv("TAOS_STUB_DATA");
  snprintf(path, sizeof path, "%s/%s.csv", dir ? dir : ".", topic);
  return fopen(path, "rb");
}

static char *line(char **p) {
  char *l;
  while ((l = strsep(p, "\r\n")) && !*l);
  return l;
}

static void copy(JNIEnv *e, char *to, jstring s) {
  const char *c = (*e)->GetStringUTFChars(e, s, NULL);
  snprintf(to, 192, "%s", c);
  (*e)->ReleaseStringUTFChars(e, s, c);
}

jlong F(tmqConfNewImp)(ARGS) { return (jlong) calloc(1, sizeof(Consumer)); }
void F(tmqConfDestroyImp)(ARGS, jlong conf) {} /* it is the consumer, freed on close */
jint F(tmqConfSetImp)(ARGS, jlong conf, jstring key, jstring value) {
  char k[192];
  copy(e, k, key);
  if (!strcmp(k, "td.connect.db")) copy(e, ((Consumer *) conf)->db, value);
  return 0;
}
jlong F(tmqConsumerNewImp)(ARGS, jlong conf, jobject connector) { return conf; }

jint F(tmqConsumerCloseImp)(ARGS, jlong tmq) { free((void *) tmq); return 0; }

jlong F(tmqTopicNewImp)(ARGS, jlong tmq) { return (jlong) calloc(1, 192); }
void F(tmqTopicDestroyImp)(ARGS, jlong list) { free((void *) list); }
jint F(tmqTopicAppendImp)(ARGS, jlong list, jstring name) {
  copy(e, (char *) list, name);
  return 0;
}

jint F(tmqSubscribeImp)(ARGS, jlong tmq, jlong list) {
  FILE *f = open_topic((char *) list);
  if (!f) return NO_TOPIC;
  fclose(f);
  strcpy(((Consumer *) tmq)->topic, (char *) list);
  return 0;
}

jstring F(getErrMsgImp)(ARGS, jint code) {
  return STR(code == NO_TOPIC ? "Topic not exist" : "success");
}

jlong F(tmqConsumerPoll)(ARGS, jlong tmq, jlong wait) {
  Consumer *c = (Consumer *) tmq;
  for (long waited = 0;; waited += 100) {
    Result *r = calloc(1, sizeof *r);
    FILE *f = open_topic(c->topic);
    if (f) getdelim(&r->text, &r->size, 0, f), fclose(f);
    char *p = r->text, *l;
    r->header = line(&p);
    for (long i = 0; (l = line(&p)); i++)
      if (i >= c->done) r->rows = realloc(r->rows, (r->n + 1) * sizeof l), r->rows[r->n++] = l;
    if (r->n) {
      c->done += r->n;
      r->c = c;
      return (jlong) r;
    }
    free(r->text);
    free(r);
    if (waited >= wait) return 0;
    usleep(100000);
  }
}

jstring F(tmqGetTopicName)(ARGS, jlong r) { return STR(((Result *) r)->c->topic); }
jstring F(tmqGetDbName)(ARGS, jlong r) { return STR(((Result *) r)->c->db); }
jint F(tmqGetVgroupId)(ARGS, jlong r) { return 1; }
jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_freeResultSetImp(ARGS, jlong c, jlong r) { free((void *) r); return 0; }
jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_getResultTimePrecisionImp(ARGS, jlong c, jlong r) {
  return 0; /* milliseconds */
}

/* One raw block: a zero header the driver skips, then each column's null bitmap and values, or for NCHAR
 * an offset a row and there a length and UCS-4 text. */
jint F(fetchRawBlockImp)(ARGS, jlong con, jlong res, jobject block, jobject list) {
  Result *r = (Result *) res;
  if (r->fetched++) return -6; /* JNI_FETCH_END */
  char name[64][64], type[64][16], *t, *p = r->header;
  int nc = 0, n = r->n;
  while ((t = strsep(&p, ",")) && nc < 64 && sscanf(t, "%63s %15s", name[nc], type[nc]) == 2) nc++;
  char *b = calloc(28 + nc * (10 + 14L * n) + 4 * r->size, 1);
  long k = 28 + 9 * nc;
  jclass meta = (*e)->FindClass(e, "com/taosdata/jdbc/ColumnMetaData");
  jmethodID add = (*e)->GetMethodID(e, (*e)->FindClass(e, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
  for (int j = 0; j < nc; j++) {
    char c = type[j][0];
    int ty = c == 'I' ? 4 : c == 'B' ? 5 : c == 'D' ? 7 : c == 'T' ? 9 : 10;
    jobject m = (*e)->NewObject(e, meta, (*e)->GetMethodID(e, meta, "<init>", "()V"));
    CALL(m, "setColType", "(I)V", ty);
    CALL(m, "setColName", "(Ljava/lang/String;)V", STR(name[j]));
    (*e)->CallBooleanMethod(e, list, add, m);
    long offsets = k, data = k += ty == 10 ? 4L * n : (n + 7) / 8;
    for (int i = 0; i < n; i++) {
      char *s = (t = strsep(r->rows + i, ",")) ? t : "";
      double d = atof(s);
      int v = atoi(s), at = k - data;
      long long l = atoll(s);
      if (ty == 7) PUT(d); else if (ty == 4) PUT(v); else if (ty != 10) PUT(l);
      else {
        memcpy(b + offsets + 4 * i, &at, 4);
        k += 2;
        for (unsigned char *u = (unsigned char *) s; *u;) {
          int ch = *u++, more = ch >= 0xF0 ? 3 : ch >= 0xE0 ? 2 : ch >= 0xC0;
          ch &= more ? 0x3F >> more : 0x7F;
          while (more-- && *u) ch = ch << 6 | (*u++ & 0x3F);
          PUT(ch);
        }
        short len = k - data - at - 2;
        memcpy(b + data + at, &len, 2);
      }
    }
  }
  CALL(block, "setNumOfRows", "(I)V", n);
  jbyteArray bytes = (*e)->NewByteArray(e, k);
  (*e)->SetByteArrayRegion(e, bytes, 0, k, (jbyte *) b);
  CALL(block, "setByteArray", "([B)V", bytes);
  free(b), free(r->rows), free(r->text);
  return 0;
}
