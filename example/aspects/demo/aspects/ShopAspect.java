/*
 * The example's aspect, in annotation style, that AspectJInstrumenter weaves into the example
 * when ClassPrep.Instrumenters=AspectJ: it prints a line before each buy.
 */
package demo.aspects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class ShopAspect {

	@Before("execution(* demo.Shop.buy(..))")
	public void beforeBuy(JoinPoint jp) {
		System.out.println("aspect: before " + jp.getSignature().getName());
	}
}
