! Stand-in for the NAG Fortran Library, which can't be had here. It holds only the routines that
! the generated program calls, with the signatures that those calls imply, and does their work
! with Fortran intrinsics. The reference vector of G05EDF, G05ECF and G05EYF is this stand-in's
! own: it holds the distribution (1 binomial, 2 Poisson) and its parameters.

! Seeds the generator.
SUBROUTINE G05CBF(i)
  IMPLICIT NONE
  INTEGER, INTENT(IN) :: i
  INTEGER :: n, k
  INTEGER, DIMENSION(:), ALLOCATABLE :: seed
  CALL RANDOM_SEED(size=n)
  ALLOCATE(seed(n))
  seed = (/ (i + 7919 * k, k = 1, n) /)
  CALL RANDOM_SEED(put=seed)
END SUBROUTINE G05CBF

! Chooses the generator; there is only the one of the compiler.
SUBROUTINE G05ZAF(igen)
  IMPLICIT NONE
  CHARACTER(LEN=1), INTENT(IN) :: igen
END SUBROUTINE G05ZAF

! n uniform numbers in [a, b].
SUBROUTINE G05FAF(a, b, n, x)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  REAL(KIND=dp), INTENT(IN) :: a, b
  INTEGER, INTENT(IN) :: n
  REAL(KIND=dp), DIMENSION(n), INTENT(OUT) :: x
  CALL RANDOM_NUMBER(x)
  x = a + (b - a) * x
END SUBROUTINE G05FAF

! A uniform integer in [m, n].
INTEGER FUNCTION G05DYF(m, n)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  INTEGER, INTENT(IN) :: m, n
  REAL(KIND=dp) :: u
  CALL RANDOM_NUMBER(u)
  G05DYF = MIN(n, m + INT(u * (n - m + 1)))
END FUNCTION G05DYF

! n beta variates, each G(a) / (G(a) + G(b)) for gamma variates G.
SUBROUTINE G05FEF(a, b, n, x, ifail)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  REAL(KIND=dp), INTENT(IN) :: a, b
  INTEGER, INTENT(IN) :: n
  REAL(KIND=dp), DIMENSION(n), INTENT(OUT) :: x
  INTEGER, INTENT(INOUT) :: ifail
  REAL(KIND=dp) :: ga, gb
  INTEGER :: k
  ifail = 0
  IF (a <= 0 .OR. b <= 0 .OR. n < 1) THEN
    ifail = 1
    RETURN
  END IF
  DO k = 1, n
    ga = gamma_variate(a)
    gb = gamma_variate(b)
    x(k) = ga / (ga + gb)
  END DO
CONTAINS
  ! Marsaglia and Tsang's method; a shape below 1 is raised by 1 and scaled by U**(1/shape).
  REAL(KIND=dp) FUNCTION gamma_variate(shape) RESULT(g)
    REAL(KIND=dp), INTENT(IN) :: shape
    REAL(KIND=dp) :: d, c, z, v, u, u2
    d = shape - 1.0_dp / 3
    IF (shape < 1) d = shape + 1 - 1.0_dp / 3
    c = 1 / SQRT(9 * d)
    DO
      CALL RANDOM_NUMBER(u)
      CALL RANDOM_NUMBER(u2)
      z = SQRT(-2 * LOG(1 - u)) * COS(8 * ATAN(1.0_dp) * u2)
      v = (1 + c * z)**3
      IF (v <= 0) CYCLE
      CALL RANDOM_NUMBER(u)
      IF (LOG(1 - u) < z * z / 2 + d - d * v + d * LOG(v)) EXIT
    END DO
    g = d * v
    IF (shape < 1) THEN
      CALL RANDOM_NUMBER(u)
      g = g * (1 - u)**(1 / shape)
    END IF
  END FUNCTION gamma_variate
END SUBROUTINE G05FEF

! Sets up the reference vector r for binomial(n, p) draws.
SUBROUTINE G05EDF(n, p, r, nr, ifail)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  INTEGER, INTENT(IN) :: n, nr
  REAL(KIND=dp), INTENT(IN) :: p
  REAL(KIND=dp), DIMENSION(nr), INTENT(OUT) :: r
  INTEGER, INTENT(INOUT) :: ifail
  ifail = 0
  IF (n < 0) THEN
    ifail = 1
  ELSE IF (p < 0 .OR. p > 1) THEN
    ifail = 2
  ELSE IF (nr < 3) THEN
    ifail = 3
  ELSE
    r(1:3) = (/ 1.0_dp, REAL(n, dp), p /)
  END IF
END SUBROUTINE G05EDF

! Sets up the reference vector r for Poisson(mu) draws.
SUBROUTINE G05ECF(mu, r, nr, ifail)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  REAL(KIND=dp), INTENT(IN) :: mu
  INTEGER, INTENT(IN) :: nr
  REAL(KIND=dp), DIMENSION(nr), INTENT(OUT) :: r
  INTEGER, INTENT(INOUT) :: ifail
  ifail = 0
  IF (mu < 0) THEN
    ifail = 1
  ELSE IF (nr < 2) THEN
    ifail = 2
  ELSE
    r(1:2) = (/ 2.0_dp, mu /)
  END IF
END SUBROUTINE G05ECF

! Draws one integer from the distribution that r was set up for.
INTEGER FUNCTION G05EYF(r, nr)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  INTEGER, INTENT(IN) :: nr
  REAL(KIND=dp), DIMENSION(nr), INTENT(IN) :: r
  REAL(KIND=dp) :: u, part, limit, product
  INTEGER :: k, pieces
  G05EYF = 0
  IF (NINT(r(1)) == 1) THEN
    ! A binomial draw counts the successes of n trials.
    DO k = 1, NINT(r(2))
      CALL RANDOM_NUMBER(u)
      IF (u < r(3)) G05EYF = G05EYF + 1
    END DO
  ELSE
    ! A Poisson draw is a sum of Poisson draws with means of at most 30, each by Knuth's method.
    pieces = MAX(1, CEILING(r(2) / 30))
    part = r(2) / pieces
    limit = EXP(-part)
    DO k = 1, pieces
      CALL RANDOM_NUMBER(u)
      product = u
      DO WHILE (product > limit)
        G05EYF = G05EYF + 1
        CALL RANDOM_NUMBER(u)
        product = product * u
      END DO
    END DO
  END IF
END FUNCTION G05EYF

! Beta(a, b) at x: lower tail p, upper tail q and density pdf.
SUBROUTINE G01EEF(x, a, b, tol, p, q, pdf, ifail)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  REAL(KIND=dp), INTENT(IN) :: x, a, b, tol
  REAL(KIND=dp), INTENT(OUT) :: p, q, pdf
  INTEGER, INTENT(INOUT) :: ifail
  REAL(KIND=dp) :: lnorm, t
  INTEGER, PARAMETER :: steps = 2000
  INTEGER :: k
  ifail = 0
  IF (x < 0 .OR. x > 1) THEN
    ifail = 1
    RETURN
  ELSE IF (a <= 0 .OR. b <= 0) THEN
    ifail = 2
    RETURN
  END IF
  lnorm = LOG_GAMMA(a + b) - LOG_GAMMA(a) - LOG_GAMMA(b)
  pdf = density(x)
  ! The lower tail by the midpoint rule in t, with x = t**(1/a) so that the integrand
  ! x**(a-1) dx = t dt/a stays bounded near 0.
  p = 0
  DO k = 1, steps
    t = x**a * (k - 0.5_dp) / steps
    IF (t > 0) p = p + EXP(lnorm + (b - 1) * LOG(MAX(1 - t**(1 / a), TINY(t)))) / a
  END DO
  p = MIN(1.0_dp, p * x**a / steps)
  q = 1 - p
CONTAINS
  REAL(KIND=dp) FUNCTION density(y)
    REAL(KIND=dp), INTENT(IN) :: y
    IF ((y == 0 .AND. a /= 1) .OR. (y == 1 .AND. b /= 1)) THEN
      density = 0
      IF ((y == 0 .AND. a < 1) .OR. (y == 1 .AND. b < 1)) density = HUGE(y)
    ELSE
      density = EXP(lnorm + (a - 1) * LOG(MAX(y, TINY(y))) + (b - 1) * LOG(MAX(1 - y, TINY(y))))
    END IF
  END FUNCTION density
END SUBROUTINE G01EEF

! Binomial(n, p) at k: P(X <= k), P(X > k) and P(X = k).
SUBROUTINE G01BJF(n, p, k, plek, pgtk, peqk, ifail)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  INTEGER, INTENT(IN) :: n, k
  REAL(KIND=dp), INTENT(IN) :: p
  REAL(KIND=dp), INTENT(OUT) :: plek, pgtk, peqk
  INTEGER, INTENT(INOUT) :: ifail
  INTEGER :: i
  ifail = 0
  IF (n < 0) THEN
    ifail = 1
    RETURN
  ELSE IF (p < 0 .OR. p > 1) THEN
    ifail = 2
    RETURN
  ELSE IF (k < 0 .OR. k > n) THEN
    ifail = 3
    RETURN
  END IF
  plek = 0
  DO i = 0, k
    peqk = binomial(i)
    plek = plek + peqk
  END DO
  plek = MIN(1.0_dp, plek)
  pgtk = 1 - plek
CONTAINS
  REAL(KIND=dp) FUNCTION binomial(i)
    INTEGER, INTENT(IN) :: i
    IF (p == 0 .OR. p == 1) THEN
      binomial = 0
      IF ((p == 0 .AND. i == 0) .OR. (p == 1 .AND. i == n)) binomial = 1
    ELSE
      binomial = EXP(LOG_GAMMA(n + 1.0_dp) - LOG_GAMMA(i + 1.0_dp) - LOG_GAMMA(n - i + 1.0_dp) &
          + i * LOG(p) + (n - i) * LOG(1 - p))
    END IF
  END FUNCTION binomial
END SUBROUTINE G01BJF

! Poisson(rlamda) at k: P(X <= k), P(X > k) and P(X = k).
SUBROUTINE G01BKF(rlamda, k, plek, pgtk, peqk, ifail)
  IMPLICIT NONE
  INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)
  REAL(KIND=dp), INTENT(IN) :: rlamda
  INTEGER, INTENT(IN) :: k
  REAL(KIND=dp), INTENT(OUT) :: plek, pgtk, peqk
  INTEGER, INTENT(INOUT) :: ifail
  INTEGER :: i
  ifail = 0
  IF (rlamda <= 0) THEN
    ifail = 1
    RETURN
  ELSE IF (k < 0) THEN
    ifail = 2
    RETURN
  ELSE IF (rlamda > 1.0D+6) THEN
    ifail = 3
    RETURN
  END IF
  plek = 0
  DO i = 0, k
    peqk = EXP(i * LOG(rlamda) - rlamda - LOG_GAMMA(i + 1.0_dp))
    plek = plek + peqk
  END DO
  plek = MIN(1.0_dp, plek)
  pgtk = 1 - plek
END SUBROUTINE G01BKF
