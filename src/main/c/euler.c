/*
 * The native solver behind CFD.Solvers.EulerSolver (liblinux_x64.so).
 *
 * A 2-D node-centred finite-volume solver for the compressible Euler and
 * laminar Navier-Stokes equations on meshes of triangles and quadrilaterals:
 * median-dual control volumes, Roe fluxes, second order by MUSCL
 * reconstruction of the primitive variables (least-squares gradients, van
 * Albada limiter), implicit LU-SGS updates with local time steps (steady) or
 * one common time step with Newton sub-iterations (time accurate).
 *
 * Non-dimensional: free-stream density 1, speed of sound 1, speed = Mach.
 * Boundary types: 0 none (the flux of the node's own state), 1 far field,
 * 2 slip wall, 3 zero velocity (no-slip wall when viscous, slip otherwise).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define GAMMA 1.4
#define PRANDTL 0.72
#define OMEGA 1.5 /* LU-SGS relaxation of the spectral radii */

typedef struct {
    int n, ne, nb;           /* nodes, edges, boundary faces */
    double *x, *y, *vol;     /* node positions, dual volumes */
    int *e;                  /* edge end nodes a, b */
    double *en;              /* dual face normal of each edge, pointing a to b, length = face size */
    int *ptr, *adj, *adjE;   /* neighbours and edges of each node */
    int *bf;                 /* boundary faces: a, b, type */
    double *bn;              /* outward normal of each boundary face, length = face size */
    double *lsq;             /* inverse least-squares matrix of each node */
    char *noslip;            /* node lies on a zero-velocity wall */
    double *U, *Un, *W, *R, *dU, *grad, *lam, *diag;
    int order, unsteady, nsub, viscous, iter;
    double cfl, dtime, mach, alpha, reynolds, resid, winf[4];
} Solver;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------- gas dynamics ---------- */

static void primitive(const double *U, double *W) {
    W[0] = U[0];
    W[1] = U[1] / U[0];
    W[2] = U[2] / U[0];
    W[3] = (GAMMA - 1.0) * (U[3] - 0.5 * U[0] * (W[1] * W[1] + W[2] * W[2]));
}

static void conservative(const double *W, double *U) {
    U[0] = W[0];
    U[1] = W[0] * W[1];
    U[2] = W[0] * W[2];
    U[3] = W[3] / (GAMMA - 1.0) + 0.5 * W[0] * (W[1] * W[1] + W[2] * W[2]);
}

/* physical flux of the conservative state U through the unit normal (nx, ny) */
static void flux(const double *U, double nx, double ny, double *F) {
    double W[4], qn;
    primitive(U, W);
    qn = W[1] * nx + W[2] * ny;
    F[0] = U[0] * qn;
    F[1] = U[1] * qn + W[3] * nx;
    F[2] = U[2] * qn + W[3] * ny;
    F[3] = (U[3] + W[3]) * qn;
}

static double entropyFix(double l, double c) {
    double d = 0.1 * c;
    return l < d ? (l * l + d * d) / (2.0 * d) : l;
}

/* Roe flux between the primitive states L and R through the unit normal (nx, ny) */
static void roe(const double *L, const double *R, double nx, double ny, double *F) {
    double qnl = L[1] * nx + L[2] * ny, qnr = R[1] * nx + R[2] * ny;
    double hl = GAMMA / (GAMMA - 1.0) * L[3] / L[0] + 0.5 * (L[1] * L[1] + L[2] * L[2]);
    double hr = GAMMA / (GAMMA - 1.0) * R[3] / R[0] + 0.5 * (R[1] * R[1] + R[2] * R[2]);
    double s = sqrt(R[0] / L[0]), rho = s * L[0];
    double u = (L[1] + s * R[1]) / (1.0 + s), v = (L[2] + s * R[2]) / (1.0 + s);
    double h = (hl + s * hr) / (1.0 + s), q2 = u * u + v * v;
    double c2 = (GAMMA - 1.0) * (h - 0.5 * q2), c = sqrt(c2), qn = u * nx + v * ny;
    double dr = R[0] - L[0], du = R[1] - L[1], dv = R[2] - L[2], dp = R[3] - L[3], dqn = qnr - qnl;
    double l1 = entropyFix(fabs(qn - c), c), l2 = entropyFix(fabs(qn), c), l3 = entropyFix(fabs(qn + c), c);
    double a1 = l1 * (dp - rho * c * dqn) / (2.0 * c2);
    double a2 = l2 * (dr - dp / c2);
    double a3 = l3 * (dp + rho * c * dqn) / (2.0 * c2);
    double a4 = l2 * rho;
    F[0] = 0.5 * (L[0] * qnl + R[0] * qnr - (a1 + a2 + a3));
    F[1] = 0.5 * (L[0] * L[1] * qnl + R[0] * R[1] * qnr + (L[3] + R[3]) * nx
                  - (a1 * (u - c * nx) + a2 * u + a3 * (u + c * nx) + a4 * (du - dqn * nx)));
    F[2] = 0.5 * (L[0] * L[2] * qnl + R[0] * R[2] * qnr + (L[3] + R[3]) * ny
                  - (a1 * (v - c * ny) + a2 * v + a3 * (v + c * ny) + a4 * (dv - dqn * ny)));
    F[3] = 0.5 * (L[0] * hl * qnl + R[0] * hr * qnr
                  - (a1 * (h - c * qn) + a2 * 0.5 * q2 + a3 * (h + c * qn) + a4 * (u * du + v * dv - qn * dqn)));
}

static double vanAlbada(double a, double b) {
    return a * b <= 0.0 ? 0.0 : a * b * (a + b) / (a * a + b * b);
}

/* ---------- parameters ---------- */

static void setParams(Solver *s, const double *a) {
    double rad;
    s->order = (int) a[1];
    s->unsteady = a[5] != 0.0;
    s->nsub = a[6] < 1.0 ? 1 : (int) a[6];
    s->cfl = a[7];
    s->dtime = a[9];
    s->mach = a[10];
    s->alpha = a[12];
    s->viscous = a[13] != 0.0;
    s->reynolds = a[14];
    rad = s->alpha * M_PI / 180.0;
    s->winf[0] = 1.0;
    s->winf[1] = s->mach * cos(rad);
    s->winf[2] = s->mach * sin(rad);
    s->winf[3] = 1.0 / GAMMA;
}

/* ---------- the dual mesh ---------- */

static int findEdge(Solver *s, int *head, int *next, int a, int b) {
    int lo = a < b ? a : b, hi = a < b ? b : a, k;
    for (k = head[lo]; k >= 0; k = next[k])
        if (s->e[2 * k] + s->e[2 * k + 1] - lo == hi)
            return k;
    return -1;
}

static double triangleArea(double ax, double ay, double bx, double by, double cx, double cy) {
    return 0.5 * fabs((bx - ax) * (cy - ay) - (by - ay) * (cx - ax));
}

/* adds one element (3 or 4 nodes, 0-based): its edges, their dual faces and the nodes' volumes */
static void addElement(Solver *s, int *head, int *next, double *centre, const int *v, int nv) {
    double cx = 0.0, cy = 0.0;
    int i;
    for (i = 0; i < nv; i++) {
        cx += s->x[v[i]] / nv;
        cy += s->y[v[i]] / nv;
    }
    for (i = 0; i < nv; i++) {
        int a = v[i], b = v[(i + 1) % nv], p = v[(i + nv - 1) % nv], k;
        double mx = 0.5 * (s->x[a] + s->x[b]), my = 0.5 * (s->y[a] + s->y[b]);
        double px = 0.5 * (s->x[a] + s->x[p]), py = 0.5 * (s->y[a] + s->y[p]);
        double nx = cy - my, ny = mx - cx, sign;
        k = findEdge(s, head, next, a, b);
        if (k < 0) {
            k = s->ne++;
            s->e[2 * k] = a;
            s->e[2 * k + 1] = b;
            next[k] = head[a < b ? a : b];
            head[a < b ? a : b] = k;
        }
        sign = nx * (s->x[s->e[2 * k + 1]] - s->x[s->e[2 * k]]) + ny * (s->y[s->e[2 * k + 1]] - s->y[s->e[2 * k]]);
        s->en[2 * k] += sign < 0.0 ? -nx : nx;
        s->en[2 * k + 1] += sign < 0.0 ? -ny : ny;
        centre[2 * k] = cx;
        centre[2 * k + 1] = cy;
        s->vol[a] += triangleArea(s->x[a], s->y[a], mx, my, cx, cy) + triangleArea(s->x[a], s->y[a], cx, cy, px, py);
    }
}

static Solver *build(int nodes, const double *xy, int ntri, const int *tri, int nquad, const int *quad,
                     int nbf, const int *bface, int nbt, const int *btype, const double *params) {
    Solver *s = calloc(1, sizeof(Solver));
    int maxE = 3 * ntri + 4 * nquad, i, k, v[4];
    int *head = malloc(nodes * sizeof(int)), *next = malloc((maxE + 1) * sizeof(int));
    double *centre = calloc(2 * maxE + 2, sizeof(double));

    s->n = nodes;
    s->nb = nbf;
    s->x = malloc(nodes * sizeof(double));
    s->y = malloc(nodes * sizeof(double));
    s->vol = calloc(nodes, sizeof(double));
    s->e = malloc((2 * maxE + 2) * sizeof(int));
    s->en = calloc(2 * maxE + 2, sizeof(double));
    for (i = 0; i < nodes; i++) {
        s->x[i] = xy[2 * i];
        s->y[i] = xy[2 * i + 1];
        head[i] = -1;
    }
    for (i = 0; i < ntri; i++) {
        for (k = 0; k < 3; k++)
            v[k] = tri[3 * i + k] - 1;
        addElement(s, head, next, centre, v, 3);
    }
    for (i = 0; i < nquad; i++) {
        for (k = 0; k < 4; k++)
            v[k] = quad[4 * i + k] - 1;
        addElement(s, head, next, centre, v, 4);
    }

    /* boundary faces, their types and outward normals */
    s->bf = malloc((3 * nbf + 1) * sizeof(int));
    s->bn = malloc((2 * nbf + 1) * sizeof(double));
    s->noslip = calloc(nodes, 1);
    for (i = 0; i < nbf; i++) {
        int a = bface[3 * i], b = bface[3 * i + 1], tag = bface[3 * i + 2];
        double nx = s->y[b] - s->y[a], ny = s->x[a] - s->x[b];
        k = findEdge(s, head, next, a, b);
        if (k >= 0 && nx * (centre[2 * k] - s->x[a]) + ny * (centre[2 * k + 1] - s->y[a]) > 0.0) {
            nx = -nx;
            ny = -ny;
        }
        s->bf[3 * i] = a;
        s->bf[3 * i + 1] = b;
        s->bf[3 * i + 2] = tag >= 1 && tag <= nbt ? btype[tag - 1] : 0;
        s->bn[2 * i] = nx;
        s->bn[2 * i + 1] = ny;
        if (s->bf[3 * i + 2] == 3)
            s->noslip[a] = s->noslip[b] = 1;
    }

    /* neighbours of each node */
    s->ptr = calloc(nodes + 1, sizeof(int));
    s->adj = malloc((2 * s->ne + 1) * sizeof(int));
    s->adjE = malloc((2 * s->ne + 1) * sizeof(int));
    for (k = 0; k < s->ne; k++) {
        s->ptr[s->e[2 * k] + 1]++;
        s->ptr[s->e[2 * k + 1] + 1]++;
    }
    for (i = 0; i < nodes; i++)
        s->ptr[i + 1] += s->ptr[i];
    memcpy(head, s->ptr, nodes * sizeof(int));
    for (k = 0; k < s->ne; k++) {
        int a = s->e[2 * k], b = s->e[2 * k + 1];
        s->adj[head[a]] = b;
        s->adjE[head[a]++] = k;
        s->adj[head[b]] = a;
        s->adjE[head[b]++] = k;
    }

    /* least-squares gradient matrices, weighted by the inverse square distance */
    s->lsq = calloc(3 * nodes, sizeof(double));
    for (k = 0; k < s->ne; k++) {
        int a = s->e[2 * k], b = s->e[2 * k + 1];
        double dx = s->x[b] - s->x[a], dy = s->y[b] - s->y[a], w = 1.0 / (dx * dx + dy * dy);
        for (i = 0; i < 2; i++) {
            int p = i ? b : a;
            s->lsq[3 * p] += w * dx * dx;
            s->lsq[3 * p + 1] += w * dx * dy;
            s->lsq[3 * p + 2] += w * dy * dy;
        }
    }
    for (i = 0; i < nodes; i++) {
        double *m = s->lsq + 3 * i, det = m[0] * m[2] - m[1] * m[1], xx = m[0];
        m[0] = m[2] / det;
        m[1] = -m[1] / det;
        m[2] = xx / det;
    }

    s->U = malloc(4 * nodes * sizeof(double));
    s->Un = malloc(4 * nodes * sizeof(double));
    s->W = malloc(4 * nodes * sizeof(double));
    s->R = malloc(4 * nodes * sizeof(double));
    s->dU = malloc(4 * nodes * sizeof(double));
    s->grad = calloc(8 * nodes, sizeof(double));
    s->lam = malloc((s->ne + 1) * sizeof(double));
    s->diag = malloc(nodes * sizeof(double));
    setParams(s, params);
    for (i = 0; i < nodes; i++)
        conservative(s->winf, s->U + 4 * i);

    free(head);
    free(next);
    free(centre);
    return s;
}

static void destroy(Solver *s) {
    void *p[] = {s->x, s->y, s->vol, s->e, s->en, s->ptr, s->adj, s->adjE, s->bf, s->bn, s->lsq, s->noslip,
                 s->U, s->Un, s->W, s->R, s->dU, s->grad, s->lam, s->diag};
    size_t i;
    for (i = 0; i < sizeof(p) / sizeof(p[0]); i++)
        free(p[i]);
    free(s);
}

/* ---------- the scheme ---------- */

/* primitive variables and their least-squares gradients at every node */
static void gradients(Solver *s) {
    int i, k, m;
    for (i = 0; i < s->n; i++)
        primitive(s->U + 4 * i, s->W + 4 * i);
    memset(s->grad, 0, 8 * s->n * sizeof(double));
    for (k = 0; k < s->ne; k++) {
        int a = s->e[2 * k], b = s->e[2 * k + 1];
        double dx = s->x[b] - s->x[a], dy = s->y[b] - s->y[a], w = 1.0 / (dx * dx + dy * dy);
        for (m = 0; m < 4; m++) {
            double dq = w * (s->W[4 * b + m] - s->W[4 * a + m]);
            s->grad[8 * a + 2 * m] += dq * dx;
            s->grad[8 * a + 2 * m + 1] += dq * dy;
            s->grad[8 * b + 2 * m] += dq * dx;
            s->grad[8 * b + 2 * m + 1] += dq * dy;
        }
    }
    for (i = 0; i < s->n; i++) {
        double *m4 = s->lsq + 3 * i;
        for (m = 0; m < 4; m++) {
            double *g = s->grad + 8 * i + 2 * m, gx = g[0];
            g[0] = m4[0] * gx + m4[1] * g[1];
            g[1] = m4[1] * gx + m4[2] * g[1];
        }
    }
}

/* velocity gradient (ux, uy, vx, vy) and gradient of p/rho at node i */
static void velocityGradient(const Solver *s, int i, double *g) {
    const double *w = s->W + 4 * i, *gr = s->grad + 8 * i;
    g[0] = gr[2];
    g[1] = gr[3];
    g[2] = gr[4];
    g[3] = gr[5];
    g[4] = (gr[6] - w[3] / w[0] * gr[0]) / w[0];
    g[5] = (gr[7] - w[3] / w[0] * gr[1]) / w[0];
}

/* laminar stresses txx, txy, tyy from a velocity gradient */
static void stresses(double mu, const double *g, double *t) {
    double div = g[0] + g[3];
    t[0] = mu * (2.0 * g[0] - 2.0 / 3.0 * div);
    t[1] = mu * (g[1] + g[2]);
    t[2] = mu * (2.0 * g[3] - 2.0 / 3.0 * div);
}

/* viscous flux through the dual face of edge k (normal n, size area) */
static void viscousFlux(const Solver *s, int k, double nx, double ny, double *F) {
    int a = s->e[2 * k], b = s->e[2 * k + 1], m;
    double ga[6], gb[6], g[6], t[3], q[3];
    double dx = s->x[b] - s->x[a], dy = s->y[b] - s->y[a], len = sqrt(dx * dx + dy * dy);
    double mu = s->mach / s->reynolds, u, v;
    const double *wa = s->W + 4 * a, *wb = s->W + 4 * b;
    velocityGradient(s, a, ga);
    velocityGradient(s, b, gb);
    q[0] = wb[1] - wa[1];
    q[1] = wb[2] - wa[2];
    q[2] = wb[3] / wb[0] - wa[3] / wa[0];
    dx /= len;
    dy /= len;
    for (m = 0; m < 3; m++) { /* average gradient, its part along the edge taken from the end values */
        double gx = 0.5 * (ga[2 * m] + gb[2 * m]), gy = 0.5 * (ga[2 * m + 1] + gb[2 * m + 1]);
        double c = q[m] / len - (gx * dx + gy * dy);
        g[2 * m] = gx + c * dx;
        g[2 * m + 1] = gy + c * dy;
    }
    stresses(mu, g, t);
    u = 0.5 * (wa[1] + wb[1]);
    v = 0.5 * (wa[2] + wb[2]);
    F[0] = 0.0;
    F[1] = t[0] * nx + t[1] * ny;
    F[2] = t[1] * nx + t[2] * ny;
    F[3] = (u * t[0] + v * t[1]) * nx + (u * t[1] + v * t[2]) * ny
           + mu * GAMMA / ((GAMMA - 1.0) * PRANDTL) * (g[4] * nx + g[5] * ny);
}

static double waveSpeed(const double *w, double nx, double ny) {
    return fabs(w[1] * nx + w[2] * ny) + sqrt(GAMMA * w[3] / w[0]);
}

/* residual R = sum of the fluxes out of each dual volume; spectral radii for the implicit step */
static void residual(Solver *s) {
    int i, k, m, f;
    double mu = s->mach / s->reynolds;
    memset(s->R, 0, 4 * s->n * sizeof(double));
    memset(s->diag, 0, s->n * sizeof(double));
    for (k = 0; k < s->ne; k++) {
        int a = s->e[2 * k], b = s->e[2 * k + 1];
        double area = hypot(s->en[2 * k], s->en[2 * k + 1]);
        double nx = s->en[2 * k] / area, ny = s->en[2 * k + 1] / area, L[4], Rt[4], F[4], avg[4];
        double dx = s->x[b] - s->x[a], dy = s->y[b] - s->y[a];
        for (m = 0; m < 4; m++) {
            double wa = s->W[4 * a + m], wb = s->W[4 * b + m];
            L[m] = wa;
            Rt[m] = wb;
            avg[m] = 0.5 * (wa + wb);
            if (s->order == 2) {
                L[m] += 0.5 * vanAlbada(s->grad[8 * a + 2 * m] * dx + s->grad[8 * a + 2 * m + 1] * dy, wb - wa);
                Rt[m] -= 0.5 * vanAlbada(s->grad[8 * b + 2 * m] * dx + s->grad[8 * b + 2 * m + 1] * dy, wb - wa);
            }
        }
        roe(L, Rt, nx, ny, F);
        s->lam[k] = waveSpeed(avg, nx, ny) * area;
        if (s->viscous) {
            double Fv[4];
            viscousFlux(s, k, nx, ny, Fv);
            for (m = 0; m < 4; m++)
                F[m] -= Fv[m];
            s->lam[k] += 2.0 * fmax(4.0 / 3.0, GAMMA / PRANDTL) * mu / avg[0] * area / hypot(dx, dy);
        }
        for (m = 0; m < 4; m++) {
            s->R[4 * a + m] += F[m] * area;
            s->R[4 * b + m] -= F[m] * area;
        }
        s->diag[a] += s->lam[k];
        s->diag[b] += s->lam[k];
    }
    for (f = 0; f < s->nb; f++) {
        int type = s->bf[3 * f + 2];
        double area = 0.5 * hypot(s->bn[2 * f], s->bn[2 * f + 1]);
        double nx = 0.5 * s->bn[2 * f] / area, ny = 0.5 * s->bn[2 * f + 1] / area;
        for (i = 0; i < 2; i++) {
            int p = s->bf[3 * f + i];
            double *w = s->W + 4 * p, F[4] = {0.0, w[3] * nx, w[3] * ny, 0.0};
            if (type == 1)
                roe(w, s->winf, nx, ny, F);
            else if (type != 2 && type != 3)
                roe(w, w, nx, ny, F);
            for (m = 0; m < 4; m++)
                s->R[4 * p + m] += F[m] * area;
            s->diag[p] += waveSpeed(w, nx, ny) * area;
        }
    }
}

/* off-diagonal LU-SGS product of neighbour j of i through edge k */
static void offDiagonal(const Solver *s, int i, int j, int k, double *out) {
    double area = hypot(s->en[2 * k], s->en[2 * k + 1]), sign = s->e[2 * k] == i ? 1.0 : -1.0;
    double nx = sign * s->en[2 * k] / area, ny = sign * s->en[2 * k + 1] / area, U1[4], F0[4], F1[4];
    int m;
    for (m = 0; m < 4; m++)
        U1[m] = s->U[4 * j + m] + s->dU[4 * j + m];
    flux(s->U + 4 * j, nx, ny, F0);
    flux(U1, nx, ny, F1);
    for (m = 0; m < 4; m++)
        out[m] += 0.5 * ((F1[m] - F0[m]) * area - OMEGA * s->lam[k] * s->dU[4 * j + m]);
}

static void noSlip(const Solver *s, int i, double *v) {
    if (s->viscous && s->noslip[i])
        v[1] = v[2] = 0.0;
}

/* one implicit step: forward and backward LU-SGS sweeps, then the update */
static void implicitStep(Solver *s) {
    int i, q, m;
    for (i = 0; i < s->n; i++) {
        double dt = s->unsteady ? s->dtime : s->cfl * s->vol[i] / s->diag[i];
        s->diag[i] = s->vol[i] / dt + 0.5 * OMEGA * s->diag[i];
    }
    for (i = 0; i < s->n; i++) {
        double r[4] = {0.0, 0.0, 0.0, 0.0};
        for (q = s->ptr[i]; q < s->ptr[i + 1]; q++)
            if (s->adj[q] < i)
                offDiagonal(s, i, s->adj[q], s->adjE[q], r);
        for (m = 0; m < 4; m++)
            s->dU[4 * i + m] = -(s->R[4 * i + m] + r[m]) / s->diag[i];
        noSlip(s, i, s->dU + 4 * i);
    }
    for (i = s->n - 1; i >= 0; i--) {
        double r[4] = {0.0, 0.0, 0.0, 0.0};
        for (q = s->ptr[i]; q < s->ptr[i + 1]; q++)
            if (s->adj[q] > i)
                offDiagonal(s, i, s->adj[q], s->adjE[q], r);
        for (m = 0; m < 4; m++)
            s->dU[4 * i + m] -= r[m] / s->diag[i];
        noSlip(s, i, s->dU + 4 * i);
    }
    for (i = 0; i < 4 * s->n; i++)
        s->U[i] += s->dU[i];
    for (i = 0; i < s->n; i++) { /* a no-slip node keeps its internal energy and loses its velocity */
        double *u = s->U + 4 * i;
        if (s->viscous && s->noslip[i]) {
            u[3] -= 0.5 * (u[1] * u[1] + u[2] * u[2]) / u[0];
            u[1] = u[2] = 0.0;
        }
    }
}

static void iterateOnce(Solver *s) {
    int sub, i;
    if (s->unsteady)
        memcpy(s->Un, s->U, 4 * s->n * sizeof(double));
    for (sub = 0; sub < (s->unsteady ? s->nsub : 1); sub++) {
        double sum = 0.0;
        gradients(s);
        residual(s);
        for (i = 0; i < s->n; i++)
            noSlip(s, i, s->R + 4 * i);
        for (i = 0; i < 4 * s->n; i++) {
            sum += s->R[i] * s->R[i] / (s->vol[i / 4] * s->vol[i / 4]);
            if (s->unsteady)
                s->R[i] += s->vol[i / 4] * (s->U[i] - s->Un[i]) / s->dtime;
        }
        s->resid = sqrt(sum / s->n);
        implicitStep(s);
    }
    s->iter++;
}

/* iterations, residual, lift, drag and their ratio */
static void forces(Solver *s, double *out) {
    double fx = 0.0, fy = 0.0, xmin = INFINITY, xmax = -INFINITY, rad = s->alpha * M_PI / 180.0, q;
    double mu = s->mach / s->reynolds, lift, drag;
    int f, i, k;
    gradients(s);
    for (f = 0; f < s->nb; f++) {
        int type = s->bf[3 * f + 2], a = s->bf[3 * f], b = s->bf[3 * f + 1];
        double nx = s->bn[2 * f], ny = s->bn[2 * f + 1];
        double p = 0.5 * (s->W[4 * a + 3] + s->W[4 * b + 3]) - s->winf[3];
        if (type != 2 && type != 3)
            continue;
        fx += p * nx;
        fy += p * ny;
        if (s->viscous && type == 3) { /* shear of the fluid on the wall */
            double ga[6], gb[6], g[4], t[3];
            velocityGradient(s, a, ga);
            velocityGradient(s, b, gb);
            for (k = 0; k < 4; k++)
                g[k] = 0.5 * (ga[k] + gb[k]);
            stresses(mu, g, t);
            fx -= t[0] * nx + t[1] * ny;
            fy -= t[1] * nx + t[2] * ny;
        }
        for (i = 0; i < 2; i++) {
            double x = s->x[s->bf[3 * f + i]];
            xmin = fmin(xmin, x);
            xmax = fmax(xmax, x);
        }
    }
    q = 0.5 * s->mach * s->mach * (xmax - xmin);
    lift = q > 0.0 ? (fy * cos(rad) - fx * sin(rad)) / q : 0.0;
    drag = q > 0.0 ? (fx * cos(rad) + fy * sin(rad)) / q : 0.0;
    out[0] = s->iter;
    out[1] = isfinite(s->resid) ? s->resid : -1.0;
    out[2] = lift;
    out[3] = drag;
    out[4] = drag != 0.0 ? lift / drag : 0.0;
}

/* ---------- JNI ---------- */

static Solver *handle(JNIEnv *env, jlongArray data) {
    jlong h = 0;
    if (data != NULL && (*env)->GetArrayLength(env, data) > 0)
        (*env)->GetLongArrayRegion(env, data, 0, 1, &h);
    return (Solver *) (intptr_t) h;
}

static void *elements(JNIEnv *env, jarray a, int isInt) {
    if (a == NULL)
        return NULL;
    return isInt ? (void *) (*env)->GetIntArrayElements(env, a, NULL)
                 : (void *) (*env)->GetDoubleArrayElements(env, a, NULL);
}

static void release(JNIEnv *env, jarray a, void *p, int isInt) {
    if (a == NULL)
        return;
    if (isInt)
        (*env)->ReleaseIntArrayElements(env, a, p, JNI_ABORT);
    else
        (*env)->ReleaseDoubleArrayElements(env, a, p, JNI_ABORT);
}

JNIEXPORT jlongArray JNICALL Java_CFD_Solvers_EulerSolver_start(
        JNIEnv *env, jclass cls, jint nodes, jdoubleArray nodeArray, jint triangles, jintArray triangleArray,
        jint quads, jintArray quadArray, jint numBF, jintArray bFaceArray, jint numBT, jintArray bTypeArray,
        jdoubleArray paramArray) {
    double *xy = elements(env, nodeArray, 0), *params = elements(env, paramArray, 0);
    int *tri = elements(env, triangleArray, 1), *quad = elements(env, quadArray, 1);
    int *bface = elements(env, bFaceArray, 1), *btype = elements(env, bTypeArray, 1);
    jlong h;
    jlongArray out;
    pthread_mutex_lock(&lock);
    h = (jlong) (intptr_t) build(nodes, xy, triangles, tri, quads, quad, numBF, bface, numBT, btype, params);
    pthread_mutex_unlock(&lock);
    release(env, nodeArray, xy, 0);
    release(env, paramArray, params, 0);
    release(env, triangleArray, tri, 1);
    release(env, quadArray, quad, 1);
    release(env, bFaceArray, bface, 1);
    release(env, bTypeArray, btype, 1);
    out = (*env)->NewLongArray(env, 1);
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    return out;
}

JNIEXPORT jdoubleArray JNICALL Java_CFD_Solvers_EulerSolver_iterate(JNIEnv *env, jclass cls, jlongArray data) {
    Solver *s;
    jdoubleArray out;
    pthread_mutex_lock(&lock);
    s = handle(env, data);
    if (s == NULL) {
        out = (*env)->NewDoubleArray(env, 0);
    } else {
        double *values = malloc(3 * s->n * sizeof(double));
        int i;
        iterateOnce(s);
        for (i = 0; i < s->n; i++) {
            double w[4];
            primitive(s->U + 4 * i, w);
            values[3 * i] = w[3];
            values[3 * i + 1] = w[1];
            values[3 * i + 2] = w[2];
        }
        out = (*env)->NewDoubleArray(env, 3 * s->n);
        (*env)->SetDoubleArrayRegion(env, out, 0, 3 * s->n, values);
        free(values);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL Java_CFD_Solvers_EulerSolver_update(JNIEnv *env, jclass cls, jlongArray data,
                                                          jdoubleArray params) {
    Solver *s;
    pthread_mutex_lock(&lock);
    s = handle(env, data);
    if (s != NULL) {
        double *a = elements(env, params, 0);
        setParams(s, a);
        release(env, params, a, 0);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jdoubleArray JNICALL Java_CFD_Solvers_EulerSolver_analysis(JNIEnv *env, jclass cls, jlongArray data) {
    Solver *s;
    jdoubleArray out;
    double values[5];
    pthread_mutex_lock(&lock);
    s = handle(env, data);
    if (s == NULL) {
        out = (*env)->NewDoubleArray(env, 0);
    } else {
        forces(s, values);
        out = (*env)->NewDoubleArray(env, 5);
        (*env)->SetDoubleArrayRegion(env, out, 0, 5, values);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL Java_CFD_Solvers_EulerSolver_cleanup(JNIEnv *env, jclass cls, jlongArray data) {
    Solver *s;
    jlong zero = 0;
    pthread_mutex_lock(&lock);
    s = handle(env, data);
    if (s != NULL) {
        destroy(s);
        (*env)->SetLongArrayRegion(env, data, 0, 1, &zero);
    }
    pthread_mutex_unlock(&lock);
}
