!user_normal 2 real real .true.
MODULE user_dist
! The header line above declares user_normal(mu, sigma), a normal distribution: two real
! parameters, and a generator user_normal_gen beside the frequency user_normal_freq.
IMPLICIT NONE
PRIVATE
INTEGER, PARAMETER :: rk = SELECTED_REAL_KIND(8, 0)
PUBLIC :: user_normal_gen, user_normal_freq

CONTAINS

! Fills buffer with normal variates (Box-Muller).
SUBROUTINE user_normal_gen(mu, sigma, buffer)
REAL(KIND=rk), INTENT(IN) :: mu, sigma
REAL(KIND=rk), DIMENSION(:), INTENT(INOUT) :: buffer
REAL(KIND=rk), DIMENSION(SIZE(buffer)) :: u, v
CALL RANDOM_NUMBER(u)
CALL RANDOM_NUMBER(v)
buffer = mu + sigma * SQRT(-2 * LOG(1 - u)) * COS(8 * ATAN(1.0_rk) * v)
END SUBROUTINE user_normal_gen

! The normal density at x.
SUBROUTINE user_normal_freq(mu, sigma, x, result)
REAL(KIND=rk), INTENT(IN) :: mu, sigma, x
REAL(KIND=rk), INTENT(OUT) :: result
result = EXP(-((x - mu) / sigma)**2 / 2) / (sigma * SQRT(8 * ATAN(1.0_rk)))
END SUBROUTINE user_normal_freq

END MODULE user_dist
